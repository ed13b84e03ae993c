package com.qihoo.magic.account;

/** Stand-in of the sign-in SDK's option constants (outside code) that Conf names. */
public class SdkOptionAdapter {
    public static final int NO_EMAIL = 0;
}
