package com.qihoo360.accounts.api.auth.i;

import com.qihoo360.accounts.api.auth.model.UserTokenInfo;

import org.json.JSONObject;

/** Stand-in of the sign-in SDK's login listener (outside code). */
public interface ILoginListener {
    void onLoginSuccess(UserTokenInfo info);

    void onLoginError(int errorType, int errorCode, String errorMessage, JSONObject errorDetail);

    void onLoginNeedCaptcha();

    void onLoginWrongCaptcha();

    void onLoginNeedEmailActive(String loginEmail, String mailHostUrl);

    void onLoginNeedDynamicPwd(int errorCode, String errorMessage, JSONObject errorDetail);
}
