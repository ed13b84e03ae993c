package com.qihoo360.accounts.api.auth.p.model;

import com.qihoo360.accounts.api.CoreConstant;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the sign-in SDK's answer to a call by method name (outside code): errno, errmsg and
 * the value under the key ("data"), with the answer's cookies and headers.
 */
public class RpcResponseInfo extends GeneralInfo {
    private String mKey = "data";
    private JSONObject mJson;
    private Map<String, String> mCookies = new HashMap<>();
    private Map<String, String> mHeaders = new HashMap<>();

    public RpcResponseInfo() {
    }

    /** The value is read as text, the one type there is. */
    public RpcResponseInfo(CoreConstant.ResponseDataType type) {
    }

    public void setReponseInfoKeyName(String key) {
        mKey = key;
    }

    @Override
    protected void read(JSONObject json) {
        mJson = json;
    }

    /** The value under the key, as text; "" when there is none. */
    public String getString() {
        return mJson != null ? mJson.optString(mKey) : "";
    }

    public Map<String, String> getCookies() {
        return mCookies;
    }

    public void setCookies(Map<String, String> cookies) {
        mCookies = cookies;
    }

    public void setHeaders(Map<String, String> headers) {
        mHeaders = headers;
    }
}
