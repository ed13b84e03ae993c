package com.qihoo360.accounts.api.auth.i;

/** Stand-in of the sign-in SDK's activation e-mail listener (outside code). */
public interface ISendActiveEmailListener {
    void onSendActiveEmail();

    void onSendActiveEmailError(int errorType, int errorCode, String errorMessage);
}
