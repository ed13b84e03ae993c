// Stand-in for the QQ open SDK (com.tencent.tauth): a plain stand-in, only the members the app calls.
// No QQ app is on the device: every share ends in onError.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        // Activity and params are ignored and onError(-1) comes at once; the real SDK opens QQ
        // when it is installed.
        listener.onError(new UiError(-1, "QQ is not installed (" + appId + ")"));
    }
}
