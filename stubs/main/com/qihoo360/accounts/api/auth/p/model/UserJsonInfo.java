package com.qihoo360.accounts.api.auth.p.model;

import android.text.TextUtils;

import com.qihoo360.accounts.api.auth.model.UserTokenInfo;

import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in of the sign-in SDK's answer that carries a user (outside code): the fields under the key
 * ("user"), errDetail beside errno; Q and T come as cookies.
 */
public class UserJsonInfo extends GeneralInfo {
    private final String mKey;

    public JSONObject errDetail;
    public String qid;
    public String username;
    public String nickname;
    public String loginEmail;
    public String headPic;
    public String mobile;
    public String q;
    public String t;

    public UserJsonInfo() {
        this("user");
    }

    public UserJsonInfo(String key) {
        mKey = key;
    }

    @Override
    protected void read(JSONObject json) {
        errDetail = json.optJSONObject("errDetail");
        JSONObject user = json.optJSONObject(mKey);
        if (user != null) {
            qid = user.optString("qid");
            username = user.optString("username");
            nickname = user.optString("nickname");
            loginEmail = user.optString("loginemail");
            headPic = user.optString("head_pic");
            mobile = user.optString("mobile");
        }
    }

    /** Takes Q and T from the answer's cookies; false when either is missing. */
    public boolean updateUserCookie(Map<String, String> cookies) {
        if (cookies == null || TextUtils.isEmpty(cookies.get("Q")) || TextUtils.isEmpty(cookies.get("T"))) {
            return false;
        }
        q = cookies.get("Q");
        t = cookies.get("T");
        return true;
    }

    /** The user signed in with account (the user name, when the answer names one). */
    public UserTokenInfo toUserTokenInfo(String account) {
        UserTokenInfo info = new UserTokenInfo();
        info.qid = qid;
        info.mQ = q;
        info.mT = t;
        info.mUsername = TextUtils.isEmpty(username) ? account : username;
        info.mNickname = nickname;
        info.mAvatorUrl = headPic;
        info.mMobile = mobile;
        return info;
    }
}
