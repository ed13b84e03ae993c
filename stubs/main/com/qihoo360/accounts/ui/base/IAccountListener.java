package com.qihoo360.accounts.ui.base;

import com.qihoo360.accounts.api.auth.model.UserTokenInfo;

/** Stand-in of the sign-in SDK's login listener (outside code). */
public interface IAccountListener {
    boolean handleLoginSuccess(AppViewActivity activity, UserTokenInfo userTokenInfo);

    boolean handleLoginError(int errorType, int errorCode, String errorMessage);

    boolean handleRegisterSuccess(AppViewActivity activity, UserTokenInfo userTokenInfo);

    boolean handleRegisterError(int errorType, int errorCode, String errorMessage);
}
