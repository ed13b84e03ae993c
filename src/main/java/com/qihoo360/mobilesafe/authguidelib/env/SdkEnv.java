package com.qihoo360.mobilesafe.authguidelib.env;

import android.content.Context;

import com.qihoo360.mobilesafe.authguidelib.AuthGuider;

/**
 * What the SDK's parts share: AuthGuider fills it when it is made, and the adapters, the request
 * activity and the prefs read it.
 */
public class SdkEnv {
    public static final String TAG = "AuthGuide";

    /** A release build: no debug logs, and PermissionManager checks signatures in full. */
    public static final boolean DEBUG = false;

    /** The application context. */
    public static Context context;

    /** The package and label of the app whose permissions are guided. */
    public static String PACKAGENAME;
    public static String LABEL;

    /** True while the SDK is carried by an app (QIKURom guides only then). */
    public static boolean isWorkingAsSdk;

    /** Told each time a vendor screen is opened, with the tip to show on it. */
    public static AuthGuider.UICallbackInterface uiProxy;

    /** Sends the result broadcasts of RequestPermissionActivity. */
    public static AuthGuider.BroadcastProxy broadcastProxy;
}
