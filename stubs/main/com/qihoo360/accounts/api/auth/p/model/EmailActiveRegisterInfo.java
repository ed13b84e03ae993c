package com.qihoo360.accounts.api.auth.p.model;

import org.json.JSONObject;

/** Stand-in of the sign-in SDK's answer to an e-mail registration that waits for activation (outside code). */
public class EmailActiveRegisterInfo extends GeneralInfo {
    /** The web mail of the address, where the activation e-mail is read. */
    public String mailHostUrl;

    @Override
    protected void read(JSONObject json) {
        mailHostUrl = json.optString("mailHostUrl");
    }
}
