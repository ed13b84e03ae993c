/*
 * Static helpers: a fixed APK path in internal storage, values in the default SharedPreferences,
 * display metrics from system resources, and link sharing to WeChat and QQ. The two share methods
 * use SDK clients that are created on first use with the application context and cached in static
 * fields, so later calls reuse the same client.
 */
package com.qihoo.magic.saferide;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.Env;
import com.qihoo.magic.utils.UIUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.Log;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;

public class Utils {
    private static final String TAG = "Utils";

    private static IWXAPI sWXAPI;
    private static Tencent sTencent;

    /**
     * Only builds the path <filesDir>/ride_temp_123x.apk; nothing is read from assets and no file
     * is created here.
     */
    public static String getApkFromAssets(Context context) {
        String name = "ride_temp_123x";
        String fileName = context.getFilesDir().getAbsolutePath() + File.separator + name + ".apk";
        return fileName;

    }

    public static void setIsFirstTimeUse(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (editor != null) {
            // commit writes synchronously; once false is stored, getIsFirstTimeUse returns false
            // from then on.
            editor.putBoolean("is_first_time_use", false);
            editor.commit();
        }
    }

    public static boolean getIsFirstTimeUse(Context context) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        if (SP != null) {
            // Defaults to true, so on a fresh install reads return true until setIsFirstTimeUse
            // runs.
            boolean retInfo = SP.getBoolean("is_first_time_use",true);
            return retInfo;
        }

        return false;
    }

    public static void setIntToPreference(Context context, String sKey, int myInt) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (editor != null) {
            editor.putInt(sKey, myInt);
            editor.commit();
        }
    }

    public static int getIntFromPreference(Context context, String sKey) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        if (SP != null) {
            // A missing key returns 0, which cannot be told apart from a stored 0.
            return SP.getInt(sKey, 0);
        }
        return 0;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static float dip2px(float dpValue) {
        // Density comes from the system resources rather than from a context's.
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        // The 0.5 only rounds once the caller truncates to int: at density 2.75, 10 dp gives 27.5
        // + 0.5 = 28.0, and (int) 28.0 is 28.
        return (dpValue * scale + 0.5f);
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    //分享到微信好友
    public static void shareToWXSession(String title, String desc, String link, Bitmap iconBmp) {
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = link;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = title;
        msg.description = desc;
        Bitmap thumb = iconBmp;
        // The thumbnail is the given bitmap encoded to PNG bytes by UIUtils.
        msg.thumbData = UIUtils.bmp2PNGBytes(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction id, so two requests in the
        // same millisecond would share it.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = 0;
        IWXAPI api = getWXInterface();
        // The return value of sendReq is not checked, so a failed send is not reported to the
        // caller.
        api.sendReq(req);
    }

    //分享到QQ好友
    public static void shareToQQSession(Activity activity, String title, String desc, String link, String iconUrl, String appName, boolean hideShare) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", desc);
        params.putString("targetUrl", link);
        params.putString("imageUrl", iconUrl);
        params.putString("appName", appName);
        // cflag is added only when hideShare is true; otherwise the key is absent.
        if (hideShare) {
            params.putInt("cflag", 1);
        }

        Tencent tencent = getQQInterface();

        tencent.shareToQQ(activity, params, new IUiListener() {
            @Override
            public void onComplete(Object o) {
                // Each listener callback only logs, and only when Env.DEBUG_LOG is set; results
                // are not passed back to the caller.
                if (Env.DEBUG_LOG) {
                    com.tencent.mm.opensdk.utils.Log.i(TAG, "qq share complete");
                }
            }

            @Override
            public void onError(UiError uiError) {
                if (Env.DEBUG_LOG) {
                    com.tencent.mm.opensdk.utils.Log.e(TAG, "qq share failed "+ uiError.errorCode + ", " + uiError.errorMessage);
                }
            }

            @Override
            public void onCancel() {
                if (Env.DEBUG_LOG) {
                    com.tencent.mm.opensdk.utils.Log.i(TAG, "qq share cancel");
                }
            }
        });
    }

    private static Tencent getQQInterface() {
        if (sTencent == null) {
            sTencent = Tencent.createInstance("YOUR_QQ_APP_ID", DockerApplication.getAppContext());
        }
        return sTencent;
    }

    public static IWXAPI getWXInterface() {
        if (sWXAPI == null) {
            String appId = "YOUR_WX_APP_ID";
            sWXAPI = WXAPIFactory.createWXAPI(DockerApplication.getAppContext(), appId, false);
            // registerApp runs only when the client is first created; later calls return the
            // cached client without registering again.
            sWXAPI.registerApp(appId);
        }
        return sWXAPI;
    }
}
