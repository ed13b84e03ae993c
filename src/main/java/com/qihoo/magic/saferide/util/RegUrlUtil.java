/*
 * Turns a location into a shareable link. A caller picks one of the URL templates, and getShortUrl
 * fills in the coordinates and the current time, then asks a URL-shortening service for a short
 * form through NetworkManager. Unless the service reply is a JSON object with errno 0 and a data
 * object, the filled-in long URL is returned instead. The only null result comes from a failed
 * UTF-8 encoding.
 */
package com.qihoo.magic.saferide.util;

import android.content.Context;

import com.qihoo.safetravel.encrypt.MD5Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings("SpellCheckingInspection")
public class RegUrlUtil {
    private static String TAG = "RegUrlUtil";
    /**
     * Expiry sent with each request, in seconds: 7*24*60*60 = 604800, one week.
     */
    private static final String EXPIRE_TIME = String.valueOf(7 * 24 * 60 * 60);

    public static final String gMapOneKeyHelpInPlugin = "https://chuxing.360.cn/landing/friend_position.html?a=%.6f&n=%.6f&t=%d";
    public static final String gMapOneKeyHelpInApp = "https://chuxing.360.cn/landing/emergency.html?a=%.6f&n=%.6f&t=%d";
    public static final String gMapURL = "http://shouji.360.cn/s/m.html?a=%.6f&n=%.6f&t=%d";
    private static final String gSoConstKey = "YOUR_SO_SECRET_KEY";
    private static final String gSoURL = "http://s.so.com/url/register";

    public static String getShortUrl(Context context, double longitude, double latitude, String url) {
        String regUrl = url;
        // Locale.US keeps a dot as the decimal separator. The template takes latitude, longitude
        // and a Unix time in seconds; for example, latitude 39.9 becomes 39.900000.
        String longUrl = String.format(Locale.US, regUrl, latitude, longitude, System.currentTimeMillis() / 1000);
        StringBuilder param = new StringBuilder();
        param.append("src=360sjws");
        // The token is the MD5 of "short_" + key + long URL + "_url", taken over the URL before it
        // is encoded.
        param.append("&token=" + MD5Util.getMD5("short_" + gSoConstKey + longUrl + "_url"));
        try {
            param.append("&url=" + URLEncoder.encode(longUrl, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        param.append("&expire=" + EXPIRE_TIME);
        NetworkManager networkManager = new NetworkManager(context);
        // The callers in SendMsgUtil run getShortUrl on a new thread, so this network call stays
        // off the thread that asked for it.
        String respUrl = networkManager.sendAndWaitResponse(param.toString(), gSoURL, (byte[][]) null, null);
        JSONTokener jsonTokener = new JSONTokener(respUrl);
        try {
            // A reply that is not a JSON object throws here, as a ClassCastException or
            // JSONException, and falls back to the long URL.
            JSONObject obj = (JSONObject) jsonTokener.nextValue();
            int errNo = obj.optInt("errno");
            // optString yields an empty string when the data object has no url key.
            if (errNo == 0) {
                JSONObject urlObj = obj.optJSONObject("data");
                if (urlObj != null) {
                    return urlObj.optString("url");
                }
            }
        } catch (Exception e) {
            return longUrl;
        }
        // fall back to the unshortened url
        return longUrl;
    }
}
