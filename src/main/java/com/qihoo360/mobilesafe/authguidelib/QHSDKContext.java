/*
 * Holds SDK-wide state read from an encrypted XML asset: the context, the product and library
 * names, sSdkCid and a list of allowed signature MD5s. init must run first. It stores the context,
 * fills the fields by parsing the asset, and then has PermissionManager verify this process's own
 * uid against the freshly loaded hashes. The fields are static and shared, and sSignMd5 is only
 * ever appended to.
 */
package com.qihoo360.mobilesafe.authguidelib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.qihoo.magic.utils.IoUtils;
import com.qihoo360.mobilesafe.authguidelib.utils.EncryptFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QHSDKContext {
    private static Context sContext;
    private static String sCoreLibName;
    private static String sUpdateLibName;
    private static List<String> sSignMd5 = new ArrayList<String>();

    private static String sSdkCid;
    private static String sProductName;
    private static final String AUTHGUIDE_CONFIG_FILE = "authguide_sdk_config.dat";


    /**
     * Order matters: checkPermission reads getContext and getSignMd5, so both must be filled
     * before it runs. An empty hash list makes the check throw SecurityException outside DEBUG.
     */
    public static void init(Context context) throws IOException, XmlPullParserException {
        sContext = context;
        initConfig(sContext);
        //初始化完成后，做权限校验
        PermissionManager.checkPermission(android.os.Process.myUid());
    }

    /**
     * Maps a numeric item id to a field. Ids 5, 6, 30 and 31 set single values, where a later
     * duplicate overwrites an earlier one. Ids 20 through 29 each append a signature hash; for
     * example, id 23 adds its data to sSignMd5. Other ids are ignored. An empty id or value is
     * skipped, and a non-numeric id throws NumberFormatException out of the parse.
     */
    private static void initGlobalSection(String id, String value) {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(value)) {
            return;
        }
        final int idValue = Integer.valueOf(id);
        switch (idValue) {
            case 5:
                sSdkCid = value;
                break;
            case 6:
                sProductName = value;
                break;
            case 30:
                sCoreLibName = value;
                break;
            case 31:
                sUpdateLibName = value;
                break;
            default:
                if ((idValue >= 20) && (idValue < 30)) {
                    sSignMd5.add(value);
                }
                break;
        }
    }

    private static void initConfig(Context context) throws IOException, XmlPullParserException {
        //save signatures
        InputStream fin = context.getAssets().open(AUTHGUIDE_CONFIG_FILE);
        InputStream inputStream = EncryptFile.parseEncryptInputStream(fin, AUTHGUIDE_CONFIG_FILE);
        int len = 2048;
        byte[] tempBuff = new byte[len];
        inputStream.read(tempBuff);
        String tempStr = new String(tempBuff);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();

            boolean hasFoundGlobal = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        // Items count only while inside a global element; the flag is cleared at
                        // its end tag, so items elsewhere are ignored.
                        if ("global".equals(name)) {
                            hasFoundGlobal = true;
                        } else if ("item".equals(name) && hasFoundGlobal) {
                            String id = parser.getAttributeValue(null, "name");
                            String value = parser.getAttributeValue(null, "data");
                            initGlobalSection(id, value);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("global".equals(parser.getName())) {
                            hasFoundGlobal = false;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } finally {
            // Both streams are closed even when parsing throws.
            IoUtils.close(inputStream);
            IoUtils.close(fin);
        }
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Returns the shared list itself rather than a copy, so callers see every later addition.
     */
    public static List getSignMd5() {
        return sSignMd5;
    }


}
