/*
 * Identifies the device's manufacturer, model and Android release, and reads vendor ROM version
 * strings from system properties. Properties come through a hidden platform getter that the static
 * initializer looks up once by reflection, and getSysProp wraps it. The version getters turn those
 * strings into ints and return -1 when the property is absent or does not parse. The two
 * isFwAuthAdapted checks pair a manufacturer test with such a version.
 */
package com.qihoo.magic.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

public final class DeviceUtils {
    /**
     * Reference values in the forms the version getters return: plain major numbers, except 25,
     * which is major 2 and minor 5 in getVIVORomVersion's major * 10 + minor form.
     */
    public static final int COLOROS_V3 = 3;
    public static final int MIUI_V7 = 7;
    public static final int MIUI_V8 = 8;

    public static final int EMUI_V4 = 4;
    public static final int FUNTOUCHOS_V2_5 = 25;

    private static final Method sMethodGetSysProp;
    private static final String PROP_MIUI_VERSION = "ro.miui.ui.version.name";
    private static final String PROP_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String PROP_OPPO_VERSION = "ro.build.version.opporom";
    private static final String PROP_VIVO_VERSION = "ro.vivo.os.version";
    private static final String PROP_HUAWEI_VERSION = "ro.build.version.emui";

    static {
        // Resolved once at class load. Catching Throwable keeps the class loadable when the hidden
        // class or method is absent; sMethodGetSysProp then stays null and every property read
        // yields null.
        Method getMethod = null;
        try {
            getMethod = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", new Class[] {String.class});
        } catch(Throwable e) {
            // ignore
        }

        sMethodGetSysProp = getMethod;
    }

    private static String getSysProp(String key) {
        String value = null;
        if(sMethodGetSysProp != null) {
            try {
                // The target is a static method, so the receiver is null. A null result makes
                // toString throw, which is caught, so callers get null as well as real strings.
                value = sMethodGetSysProp.invoke((Object)null, new Object[] {key}).toString();
            } catch(Throwable e) {
                // ignore
            }
        }

        return value;
    }

    public static boolean isOppo() {
        // Manufacturer checks ignore case, so an upper-case value matches. isSamsung also accepts
        // the brand field, while the model and product checks need an exact match.
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isVivo() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isFwAuthAdaptedOppo() {
        boolean ret = false;
        if(isOppo()) {
            String oppoRomVersionName = getOPPORomVersionName();
            // Only these two exact, case-sensitive names pass, and the property is read only after
            // the manufacturer test succeeds.
            if("ColorOS V3.0".equals(oppoRomVersionName) || "ColorOS V3.1".equals(oppoRomVersionName)) {
                ret = true;
            }
        }

        return ret;
    }

    public static boolean isFwAuthAdaptedVivo() {
        boolean ret = false;
        // The version must be above 25, newer than 2.5 in major * 10 + minor form: '3.0' gives 30
        // and passes, '2.5' gives 25 and fails, and an unreadable version gives -1 and fails.
        if(isVivo() && getVIVORomVersion() > 25) {
            ret = true;
        }

        return ret;
    }

    public static boolean isLenovoK52t38() {
        return "Lenovo K52t38".equals(Build.MODEL);
    }

    public static boolean isHuawei() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isZUK() {
        return "ZUK".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isQiku() {
        return "360".equalsIgnoreCase(Build.MANUFACTURER) && Build.DEVICE.startsWith("QK");
    }

    public static boolean isMiui() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isMeizu() {
        return "meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.BRAND) || "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isLetvPro1() {
        return "乐视超级手机1 pro".equals(Build.PRODUCT);
    }

    public static boolean isAuthAdaptedLetv() {
        String letvVersion = getSysProp("ro.letv.release.version");
        // The first three characters must be '5', any one character, then a digit from 5 to 9, so
        // '5.6' passes and '5.4' fails. An empty or null property gives false.
        return !TextUtils.isEmpty(letvVersion) && Pattern.matches("5.[5-9]", letvVersion.substring(0, 3));
    }

    public static boolean isGionee() {
        return "GiONEE".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getOPPORomVersionName() {
        return getSysProp("ro.build.version.opporom");
    }

    public static int getOPPORomVersion() {
        String versionName = getOPPORomVersionName();
        int version = -1;
        if(!TextUtils.isEmpty(versionName)) {
            try {
                // Skips one leading character and parses up to the first dot, so 'V3.0' gives 3.
                // With no dot, indexOf returns -1, substring throws, and -1 is returned.
                version = Integer.parseInt(versionName.substring("V".length(), versionName.indexOf(".")));
            } catch(Throwable e) {
                // ignore
            }
        }

        return version;
    }

    public static String getVIVORomVersionName() {
        return getSysProp("ro.vivo.os.version");
    }

    public static int getVIVORomVersion() {
        String versionName = getVIVORomVersionName();
        int version = -1;
        if(!TextUtils.isEmpty(versionName)) {
            try {
                // Encodes 'major.minor' as major * 10 + minor, so '2.5' gives 25 and '3.0' gives
                // 30. A name with no dot, or with a second dot such as '2.5.1', fails to parse and
                // gives -1.
                version = Integer.parseInt(versionName.substring(0, versionName.indexOf("."))) * 10 + Integer.parseInt(versionName.substring(versionName.indexOf(".") + 1));
            } catch(Throwable e) {
                // ignore
            }
        }

        return version;
    }

    public static String getHuaweiRomVersionName() {
        return getSysProp("ro.build.version.emui");
    }

    public static int getHuaweiRomVersion() {
        String versionName = getHuaweiRomVersionName();
        int version = -1;
        if(!TextUtils.isEmpty(versionName)) {
            try {
                // Skips a prefix as long as the literal and parses up to the first dot, so that
                // prefix followed by '4.1' gives 4.
                version = Integer.parseInt(versionName.substring("EmotionUI_".length(), versionName.indexOf(".")));
            } catch(Throwable e) {
                // ignore
            }
        }

        return version;
    }

    public static String getMiuiRomVersionName() {
        return getSysProp("ro.miui.ui.version.name");
    }

    public static int getMiuiRomVersion() {
        String versionName = getMiuiRomVersionName();
        int version = -1;
        if(!TextUtils.isEmpty(versionName)) {
            try {
                // Drops one leading character and parses the rest, so 'V8' gives 8. Any trailing
                // dot or text gives -1.
                version = Integer.parseInt(versionName.substring("V".length()));
            } catch(Throwable e) {
                // ignore
            }
        }

        return version;
    }

    public static int getMiuiRomVersionCode() {
        int miuiVersionCode = -1;

        try {
            // A missing property gives null, which parseInt rejects, so the result falls back to
            // -1.
            miuiVersionCode = Integer.parseInt(getSysProp("ro.miui.ui.version.code"));
        } catch(Throwable e) {
            // ignore
        }

        return miuiVersionCode;
    }

    public static String getCPUSerial() {
        String cpuSN = null;
        File processInfo = new File("/proc/cpuinfo");
        if(processInfo.exists() && processInfo.isFile() && processInfo.canRead()) {
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new FileReader(processInfo));

                String str;
                while((str = reader.readLine()) != null) {
                    // Takes the first line containing 'Serial' and trims what follows its first
                    // colon. A line without a colon is returned whole, because indexOf gives -1
                    // and substring then starts at 0.
                    if(str.contains("Serial")) {
                        cpuSN = str.substring(str.indexOf(":") + 1).trim();
                        return cpuSN;
                    }
                }
            } catch(IOException e) {
                // ignore
            } finally {
                IoUtils.close(reader);
            }
        }

        return cpuSN;
    }

    @SuppressLint("MissingPermission")
    public static String getIMEI(Context context) {
        return ((TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    public static boolean isAndroidOverOreo() {
        // True on API 26 or later, and also on an API 25 build whose release string is exactly
        // 'O'.
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1
                && TextUtils.equals(Build.VERSION.RELEASE, "O"))
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
