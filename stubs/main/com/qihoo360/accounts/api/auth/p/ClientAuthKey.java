package com.qihoo360.accounts.api.auth.p;

/** Stand-in of the sign-in SDK's app keys (outside code): holds what the app registers. */
public class ClientAuthKey {
    private static ClientAuthKey sInstance;

    public final String from;
    public final String signKey;
    public final String cryptKey;

    private ClientAuthKey(String from, String signKey, String cryptKey) {
        this.from = from;
        this.signKey = signKey;
        this.cryptKey = cryptKey;
    }

    public static synchronized void initialize(String from, String signKey, String cryptKey) {
        sInstance = new ClientAuthKey(from, signKey, cryptKey);
    }

    public static synchronized ClientAuthKey getInstance() {
        return sInstance;
    }
}
