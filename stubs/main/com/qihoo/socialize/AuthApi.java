package com.qihoo.socialize;

import android.content.Context;

import com.qihoo.socialize.handler.UsercenterWxHandler;

/** Stand-in of the sign-in SDK's third-party sign-in (outside code): its handlers, one set per app. */
public class AuthApi {
    private static AuthApi sInstance;

    private final UsercenterWxHandler mWeixin;

    private AuthApi(Context context) {
        mWeixin = new UsercenterWxHandler(context);
    }

    public static synchronized AuthApi get(Context context) {
        if (sInstance == null) {
            sInstance = new AuthApi(context.getApplicationContext());
        }
        return sInstance;
    }

    /** The handler of a platform: "weixin" (WeChat); null for any other. */
    public UsercenterWxHandler getHandler(String platform) {
        return "weixin".equals(platform) ? mWeixin : null;
    }
}
