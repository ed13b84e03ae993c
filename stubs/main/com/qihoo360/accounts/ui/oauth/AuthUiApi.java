package com.qihoo360.accounts.ui.oauth;

import java.util.HashSet;
import java.util.Set;

/** Stand-in of the sign-in SDK's login-method list (outside code): the methods removed. */
public class AuthUiApi {
    private static final AuthUiApi sInstance = new AuthUiApi();
    private final Set<String> mRemoved = new HashSet<>();

    public static AuthUiApi getInstance() {
        return sInstance;
    }

    public void removeItem(String item) {
        mRemoved.add(item);
    }
}
