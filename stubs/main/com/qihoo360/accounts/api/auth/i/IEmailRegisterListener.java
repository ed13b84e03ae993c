package com.qihoo360.accounts.api.auth.i;

/** Stand-in of the sign-in SDK's listener of a registration that waits for the e-mail's activation (outside code). */
public interface IEmailRegisterListener extends IRegisterListener {
    void onRegSuccess(String mailHostUrl);
}
