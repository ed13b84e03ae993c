/*
 * Holds the client identity and keys that AccountUtil.init passes to ClientAuthKey.initialize,
 * plus fixed login display and feature options.
 */
package com.qihoo.magic.account;

public class Conf {

    public static final String SIGN_KEY =  "SIGN_KEY_PLACEHOLDER";


    public static final String CRYPT_KEY = "CRYPT_KEY_PLACEHOLDER";

    public static final String FROM = "APP_FROM_PLACEHOLDER";

    public static final String HEAD_TYPE = "s";
    public static final boolean DEBUG = false;
    //是否支持海外手机号登陆
    public static final boolean SUPPORT_OVERSEA = false;
    public static final String SKIP_FILL = "0";

    //是否支持邮箱注册
    public static final int EMAIL_REG_TYPE = SdkOptionAdapter.NO_EMAIL;

}
