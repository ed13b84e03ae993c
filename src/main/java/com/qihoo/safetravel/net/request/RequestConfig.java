/*
 * Supplies the values sent with every request, from one eager singleton and static helpers. Each
 * call builds a new map, so a caller may change what it gets without affecting other requests. The
 * network check also shows a toast to the user.
 */
package com.qihoo.safetravel.net.request;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.account.AccountUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * What every request carries besides its own fields: HTTP headers, fixed query parameters, the
 * client's basic info and the signed-in account (qid and sign-in token).
 */
public class RequestConfig {
    /**
     * Holds no state, so one shared instance serves every caller.
     */
    private static final RequestConfig sInstance = new RequestConfig();

    public static RequestConfig getInstance() {
        return sInstance;
    }

    /** Extra HTTP headers of a request; none. */
    public static Map<String, String> getHeaders() {
        // Empty, but new on each call, so callers may add their own entries.
        return new HashMap<>();
    }

    /** Parameters added to every GET (and headers of every POST); none. */
    public static Map<String, String> getDefaultParams() {
        return new HashMap<>();
    }

    /** The client: app version, OS and model. */
    public Map<String, String> getDefaultInfo() {
        Map<String, String> info = new HashMap<>();
        Context context = DockerApplication.getAppContext();
        try {
            // On a failed lookup "ver" is set to an empty value, so the key is always there.
            info.put("ver", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            info.put("ver", "");
        }
        info.put("os", "android");
        info.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        // String.valueOf turns a null model into "null" instead of leaving the key without a
        // value.
        info.put("model", String.valueOf(Build.MODEL));
        return info;
    }

    /** A new map each call: the signed-in qid and sign-in token ("" when signed out). */
    public Map<String, Object> getQidToken() {
        Map<String, Object> map = new HashMap<>();
        String qid = AccountUtil.getQid();
        String token = AccountUtil.getT();
        // A null qid or token is replaced with an empty value, so both keys are always present.
        map.put("qid", qid == null ? "" : qid);
        map.put("token", token == null ? "" : token);
        return map;
    }

    /** True with a connected network; else tells the user and returns false. */
    public static boolean isNetworkOkWithAlert(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the network counts as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        }
        // Shows a short toast before returning false.
        Toast.makeText(context, "网络未连接", Toast.LENGTH_SHORT).show();
        return false;
    }
}
