package com.qihoo360.accounts.api.auth.i;

import com.qihoo360.accounts.api.auth.model.UserTokenInfo;

/** Stand-in of the sign-in SDK's refresh listener (outside code). */
public interface IRefreshListener {
    void onRefreshSuccess(UserTokenInfo info);

    void onRefreshError(int errorType, int errorCode, String errorMessage);

    void onInvalidQT(String errorMessage);

    void onInvalidQT(int errorType, int errorCode, String errorMessage);
}
