package com.qihoo360.accounts.ui.base.p;

import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.accounts.ui.base.AppViewActivity;

/** Stand-in of the sign-in SDK's bind-mobile callback (outside code). */
public interface BindMobileActionCallback {
    void bindMobileSuccess(AppViewActivity appViewActivity, UserTokenInfo userTokenInfo);
}
