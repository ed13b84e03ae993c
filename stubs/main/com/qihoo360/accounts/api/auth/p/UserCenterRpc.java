package com.qihoo360.accounts.api.auth.p;

import android.content.Context;

import com.qihoo.safetravel.encrypt.MD5Util;
import com.qihoo360.accounts.api.http.IHttpPostHelper;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in of the sign-in SDK's user centre call (outside code): the method, the app's from, the
 * parameters and the Q/T cookies, posted to https://{host}/intf.php. The fields are signed:
 * sig = MD5 of every "name=value", in name order, then the app's sign key.
 */
public class UserCenterRpc implements IHttpPostHelper {
    private final ClientAuthKey mAuthKey;
    private final Map<String, String> mParams = new TreeMap<>();
    private final Map<String, String> mCookies = new LinkedHashMap<>();

    public UserCenterRpc(Context context, ClientAuthKey authKey, String method) {
        mAuthKey = authKey;
        mParams.put("method", method);
        mParams.put("from", authKey.from);
        mParams.put("format", "json");
    }

    /** A null value is left out. */
    public UserCenterRpc params(String name, String value) {
        if (value != null) {
            mParams.put(name, value);
        }
        return this;
    }

    public UserCenterRpc cookie(String q, String t) {
        return customCookie("Q", q).customCookie("T", t);
    }

    public UserCenterRpc customCookie(String name, String value) {
        if (value != null) {
            mCookies.put(name, value);
        }
        return this;
    }

    @Override
    public String getUrl(String host) {
        return "https://" + host + "/intf.php";
    }

    @Override
    public Map<String, String> getParams() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> param : mParams.entrySet()) {
            text.append(param.getKey()).append('=').append(param.getValue());
        }
        text.append(mAuthKey.signKey);
        Map<String, String> signed = new LinkedHashMap<>(mParams);
        signed.put("sig", MD5Util.getMD5(text.toString().getBytes(StandardCharsets.UTF_8)));
        return signed;
    }

    @Override
    public String getCookie() {
        StringBuilder cookie = new StringBuilder();
        for (Map.Entry<String, String> c : mCookies.entrySet()) {
            cookie.append(cookie.length() > 0 ? "; " : "").append(c.getKey()).append('=').append(c.getValue());
        }
        return cookie.length() > 0 ? cookie.toString() : null;
    }
}
