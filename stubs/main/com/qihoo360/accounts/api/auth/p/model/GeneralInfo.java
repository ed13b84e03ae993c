package com.qihoo360.accounts.api.auth.p.model;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in of the sign-in SDK's answer (outside code): the user centre's JSON {errno, errmsg, ...}. */
public class GeneralInfo {
    public int errno;
    public String errmsg;

    /** False when data is no JSON object with an errno. */
    public boolean from(String data) {
        try {
            JSONObject json = new JSONObject(data);
            errno = json.getInt("errno");
            errmsg = json.optString("errmsg");
            read(json);
            return true;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    /** Reads what a kind of answer carries beside errno and errmsg. */
    protected void read(JSONObject json) throws JSONException {
    }
}
