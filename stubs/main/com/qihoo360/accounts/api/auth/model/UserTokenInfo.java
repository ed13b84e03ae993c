package com.qihoo360.accounts.api.auth.model;

import com.qihoo360.accounts.QihooAccount;

/** Stand-in of the sign-in SDK's login result (outside code). */
public class UserTokenInfo {
    public String qid;
    public String mQ;
    public String mT;
    public String mUsername;
    public String mNickname;
    public String mAvatorUrl;
    public String mMobile;
    public String mSecPhoneNumber;

    public QihooAccount toQihooAccount() {
        return new QihooAccount(mUsername, qid, mQ, mT, mNickname, mAvatorUrl, mSecPhoneNumber);
    }
}
