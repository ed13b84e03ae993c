/*
 * String flags: "0" means not skipped, "1" skipped.
 */
package com.qihoo.magic.account;

public class SocializeConstant {

    public static final String KEY_NOT_SKIPED = "0";

    public static final String KEY_SKIPED = "1";
}
