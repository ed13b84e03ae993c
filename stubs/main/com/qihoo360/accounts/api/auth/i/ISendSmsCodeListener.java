package com.qihoo360.accounts.api.auth.i;

import com.qihoo360.accounts.api.auth.p.model.DownSmsResultInfo;

/** Stand-in of the sign-in SDK's SMS code listener (outside code). */
public interface ISendSmsCodeListener {
    void onSmsCodeSuccess(DownSmsResultInfo info);

    void onSmsCodeError(int errorType, int errorCode, String errorMessage);

    void onSmsCodeNeedCaptcha();

    void onSmsCodeWrongCaptcha();
}
