/*
 * Resolves the app's channel id once per process and caches it in a static field. readCID tries
 * the stored preference first, then the cid.dat asset, then the channel number ChannelParserV3
 * reads from the APK's zip comment. If all three miss it falls back to 100000. Any value found
 * after the preference step is written back to preferences, so later processes take the first
 * branch.
 */
package com.qihoo.magic.channel;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.qihoo.magic.Env;

import java.io.DataInputStream;

public class ChannelReaderV3 {
    private static final String TAG = ChannelReaderV3.class.getSimpleName();

    private static final int DEFAULT_CID = 100000;

    private static final String CID_DAT = "cid.dat";
    /**
     * -1 means not resolved yet; a non-negative value makes readCID return immediately.
     */
    private static int sCID = -1;

    public static int readCID(Context context) {
        if (sCID >= 0)
            return sCID;

        // 1.读SharedPref
        int sharePrefCID = ChannelPrefs.getChannelFromPref();
        if (sharePrefCID != -1) {
            if (Env.DEBUG_LOG) {
                Log.d(TAG, "Init from Pref CID = " + sharePrefCID);
            }
            sCID = sharePrefCID;
            return sCID;
        }

        // 2.读assets -> cid.dat
        int assetsCID = readChannelFromAssets(context);
        if (assetsCID != -1) {
            ChannelPrefs.setChannelToPref(context, assetsCID);
            if (Env.DEBUG_LOG) {
                Log.d(TAG, "Init from Assets CID = " + assetsCID);
            }
            sCID = assetsCID;
            return sCID;
        }

        // 3.解析apk -> apk extra
        int apkExtraCID = ChannelParserV3.getChannel(context);
        if (apkExtraCID != -1) {
            sCID = apkExtraCID;
        } else {
            sCID = DEFAULT_CID;
        }

        // Reached only when both the preference and the asset missed; storing the parser or
        // default result spares later processes the APK scan.
        ChannelPrefs.setChannelToPref(context, sCID);
        if (Env.DEBUG_LOG) {
            Log.d(TAG, "Init from EOCD CID = " + sCID);
        }
        return sCID;
    }

    /**
     * Returns the integer on the first line of assets/cid.dat, e.g. " 123 " trims to 123. It
     * returns -1 when the asset is missing, empty or not a number: an empty file makes readLine
     * return null, and the trim() call then throws into the catch.
     */
    private static int readChannelFromAssets(Context context) {
        int cid = -1;
        AssetManager assets = context.getAssets();
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(assets.open(CID_DAT));
            String value = dataInputStream.readLine();
            value = value.trim();
            cid = Integer.parseInt(value);
            if (Env.DEBUG_LOG)
                Log.d(TAG, "readChannelFromAssets cid = " + cid);
        } catch (Exception e) {
            // try next slot
        } finally {
            try {
                if (dataInputStream != null)
                    dataInputStream.close();
            } catch (Exception e) {
            }
        }

        return cid;
    }
}
