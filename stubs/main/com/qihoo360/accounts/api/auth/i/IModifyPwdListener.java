package com.qihoo360.accounts.api.auth.i;

/** Stand-in of the sign-in SDK's password change listener (outside code). */
public interface IModifyPwdListener {
    void onModifyPwdSuccess(String q, String t);

    void onModifyPwdError(int errorType, int errorCode, String errorMessage);
}
