package com.qihoo360.accounts.api.auth.i;

import com.qihoo360.accounts.api.auth.model.UserTokenInfo;

/** Stand-in of the sign-in SDK's register listener (outside code). */
public interface IRegisterListener {
    void onRegSuccess(UserTokenInfo info);

    void onRegError(int errorType, int errorCode, String errorMessage);

    void onRegNeedCaptcha();

    void onRegWrongCaptcha(int errorType, int errorCode, String errorMessage);
}
