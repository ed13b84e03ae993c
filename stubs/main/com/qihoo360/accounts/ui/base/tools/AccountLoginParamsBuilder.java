package com.qihoo360.accounts.ui.base.tools;

import android.os.Bundle;

/** Stand-in of the sign-in SDK's screen options (outside code): a Bundle of the options set. */
public class AccountLoginParamsBuilder {
    private final Bundle mBundle = new Bundle();

    public AccountLoginParamsBuilder hasEmailRegister(int type) {
        mBundle.putInt("email_register", type);
        return this;
    }

    public AccountLoginParamsBuilder isFullScreen(boolean fullScreen) {
        mBundle.putBoolean("full_screen", fullScreen);
        return this;
    }

    public AccountLoginParamsBuilder accountLoginTitle(String title) {
        mBundle.putString("account_login_title", title);
        return this;
    }

    public AccountLoginParamsBuilder phonePwdLoginTitle(String title) {
        mBundle.putString("phone_pwd_login_title", title);
        return this;
    }

    public AccountLoginParamsBuilder smsCodeLoginTitle(String title) {
        mBundle.putString("sms_code_login_title", title);
        return this;
    }

    public AccountLoginParamsBuilder bindMobileTitle(String title) {
        mBundle.putString("bind_mobile_title", title);
        return this;
    }

    public AccountLoginParamsBuilder isHideCloseImg(boolean hide) {
        mBundle.putBoolean("hide_close", hide);
        return this;
    }

    public AccountLoginParamsBuilder completeUserInfo(String type) {
        mBundle.putString("complete_user_info", type);
        return this;
    }

    public Bundle build() {
        return new Bundle(mBundle);
    }
}
