package com.qihoo360.accounts.api.auth.i;

/** Stand-in of the sign-in SDK's plain request listener (outside code). */
public interface IRequestListener {
    void onRequestSuccess();

    void onRequestError(int errorType, int errorCode, String errorMessage);
}
