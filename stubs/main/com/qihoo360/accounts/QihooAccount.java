package com.qihoo360.accounts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of the sign-in SDK's account (outside code): the signed-in qid with its Q/T cookies and
 * profile, kept as JSON by the app.
 */
public class QihooAccount {
    public String mQID;
    public String mQ;
    public String mT;
    public String mAccount;
    public String mNickname;
    public String mAvatorUrl;
    public String mSecMobile;

    public QihooAccount(String account, String qid, String q, String t, String nickname, String avatorUrl, String secMobile) {
        mAccount = account;
        mQID = qid;
        mQ = q;
        mT = t;
        mNickname = nickname;
        mAvatorUrl = avatorUrl;
        mSecMobile = secMobile;
    }

    public QihooAccount(JSONObject json) {
        this(json.optString("account", null), json.optString("qid", null), json.optString("q", null),
                json.optString("t", null), json.optString("nickname", null), json.optString("avatar", null),
                json.optString("sec_mobile", null));
    }

    public JSONObject toJSONObject() {
        try {
            return new JSONObject().put("account", mAccount).put("qid", mQID).put("q", mQ).put("t", mT)
                    .put("nickname", mNickname).put("avatar", mAvatorUrl).put("sec_mobile", mSecMobile);
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean isValid() {
        return mQID != null && !mQID.isEmpty() && mQ != null && !mQ.isEmpty() && mT != null && !mT.isEmpty();
    }

    public String getAccount() {
        return mAccount;
    }

    public String getNickName() {
        return mNickname;
    }

    public String getAvatorUrl() {
        return mAvatorUrl;
    }

    public String getSecMobile() {
        return mSecMobile;
    }
}
