/*
 * Builds signed request URLs from a shared instance that holds an app key, a secret and the
 * package name. The init overloads fill these in, guarded by a static initialized flag: the static
 * init(Context) reads the key from manifest meta-data, and the four-argument init fills any
 * missing key, certificate fingerprint or package name from the context. When no secret is
 * supplied it is built as the signing certificate's SHA-1 fingerprint, a semicolon and the package
 * name. signature(url) puts a pkg parameter first, hashes path, query, key, a seconds timestamp
 * and the secret with MD5, and appends apikey, active_time and sn; an init must run first so that
 * key and secret are set.
 */
package com.norbelix.mobile.lbs.location;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.norbelix.mobile.lbs.location.ap.Util;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

public class SignatureUtil {

    /**
     * Every init path writes into this instance, and getSignUrl reads its packageName.
     */
    public static SignatureUtil instance = new SignatureUtil();

    /**
     * Once true, the static init and the four-argument init return without changing anything; the
     * three-argument init sets it but never checks it.
     */
    private static boolean initialized = false;

    /**
     * initialized is set only when the manifest supplies a non-empty key, so a later call retries
     * if it did not.
     */
    public static void init(Context context) {
        if (!initialized) {
            String key = null;
            try {
                instance.packageName = context.getPackageName();
                ApplicationInfo app = context.getPackageManager()
                        .getApplicationInfo(instance.packageName, PackageManager.GET_META_DATA);
                if (app.metaData != null) {
                    key = app.metaData.getString("com.qihoo.lbs.KEY");
                }
                if (key != null && key.length() > 0) {
                    instance.init(context, key);
                    initialized = true;
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created once; getMd5 locks on the class because a MessageDigest keeps state between calls.
     */
    private static MessageDigest md5Digest = null;

    static {
        try {
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private String appKey;

    private String appSecret;

    private String packageName;

    private SignatureUtil() {
    }

    /**
     * 初始化key
     */
    public void init(Context context, String key) {
        // A null secret makes the three-argument init derive it from the certificate fingerprint
        // and the package name.
        init(context, key, null);

    }

    /**
     * init lbs sdk param option
     */
    public boolean init(Context context, String key, String oemKey, String packageName) {

        // Already initialized returns true. Otherwise each empty argument falls back to the
        // manifest key, the certificate fingerprint or the context package name, and one still
        // empty after that returns false without setting initialized.
        boolean isSuccess = true;
        if (!initialized) {
            //check all param
            try {
                if (key == null || key.length() == 0) {
                    ApplicationInfo app = context.getPackageManager()
                            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (app.metaData != null) {
                        key = app.metaData.getString("com.qihoo.lbs.KEY");
                    }
                    if (key == null || key.length() == 0) {
                        return false;
                    }
                }
                if (oemKey == null || oemKey.length() == 0) {
                    oemKey = getCertificateSHA1Fingerprint(context);
                    if (oemKey == null || oemKey.length() == 0) {
                        return false;
                    }
                }
                if (packageName == null || packageName.length() == 0) {
                    packageName = context.getPackageName();
                    if (packageName == null || packageName.length() == 0) {
                        return false;
                    }
                }
                // Same "fingerprint;package" form that the three-argument init builds itself.
                String secret = oemKey + ";" + packageName;
                init(context, key, secret);
                initialized = true;
            } catch (Throwable e) {
                e.printStackTrace();
                isSuccess = false;
            }
        }
        return isSuccess;

    }

    /**
     * Overwrites key and secret each time it is called, and always takes packageName from the
     * context.
     */
    public void init(Context context, String key, String appSecret) {
        this.appKey = key;

        if (appSecret != null) {
            this.appSecret = appSecret;
            if (Util.isDebug()) {
                Util.d("signature: appSecret:" + appSecret + ",key:" + key);
            }
        } else {
            String SHA1 = getCertificateSHA1Fingerprint(context);
            this.appSecret = SHA1 + ";" + context.getPackageName();
            if (Util.isDebug()) {
                Util.d("signature: packageName:" + context.getPackageName() + ",SHA1:" + SHA1 + ",key:" + key);
            }
        }
        initialized = true;
        instance.packageName = context.getPackageName();
    }

    public String signature(String url) {
        return getSignUrl(url, appKey, appSecret);
    }

    private static String getSignUrl(String url, String key, String key_secret) {
        // Whole seconds, used both inside the signed string and as the active_time parameter.
        long timestamp = System.currentTimeMillis() / 1000;
        if (url.contains("?")) {
            int index = url.indexOf('?');
            url = url.substring(0, index) + "?pkg=" + instance.packageName + "&" + url.substring(index + 1);
        } else {
            url = url + "?pkg=" + instance.packageName;
        }

        if (Util.isDebug()) {
            Util.d("signature:   url = " + url);
        }
        String stem = "";
        // The scheme prefix up to and including "//" is held in stem and left out of the signed
        // string.
        int begin = url.indexOf("//");
        if (begin != -1) {
            stem = url.substring(0, begin + 2);
            url = url.substring(begin + 2);
        }

        String host;
        String path;
        // With no slash after the host, the path defaults to "/".
        int firstSlash = url.indexOf('/');
        if (firstSlash != -1) {
            path = url.substring(firstSlash);
            host = url.substring(0, firstSlash);
        } else {
            host = url;
            path = "/";
        }
        int paramStart = path.indexOf('?');
        String params = "";
        if (paramStart != -1) {
            // A trailing '?' yields empty params rather than a substring past the end.
            params = paramStart == path.length() - 1 ? "" : path.substring(paramStart + 1);
            path = path.substring(0, paramStart);
        }
        // Example: path "/a" and params "pkg=P&x=1" give sigUrl "/a?pkg=P&x=1", so the hashed
        // string is "/a?pkg=P&x=1#K#T#S" for key K, timestamp T and secret S.
        String sigUrl = path + "?" + params;
        if (Util.isDebug()) {
            Util.d("signature: sigUrl  2222  ====  " + sigUrl + "#" + key + "#" + timestamp + "#" + key_secret);
        }
        String sig = sigUrl + "#" + key + "#" + timestamp + "#" + key_secret;

        String sign = getMd5(sig);
        if (Util.isDebug()) {
            Util.d("signature: sign  ====  " + sign);
        }
        // Scheme and host are added back here but are not covered by the hash, only path and query
        // are.
        sig = stem + host + path + "?" + params + "&" + "apikey=" + key + "&active_time=" + timestamp + "&sn=" + sign;
        if (Util.isDebug()) {
            Util.d("signature: uri  ====  " + sig);
        }
        return sig;
    }

    /**
     * Takes the first signing certificate of this package, parses it as X.509 and formats the
     * SHA-1 of its encoded bytes as colon-separated uppercase hex.
     */
    private static String getCertificateSHA1Fingerprint(Context t) {
        PackageManager pm = t.getPackageManager();
        String packageName = t.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Signature[] signatures = packageInfo.signatures;
        byte[] cert = signatures[0].toByteArray();
        ByteArrayInputStream input = new ByteArrayInputStream(cert);

        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        String hexString = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(c.getEncoded());
            hexString = byte2HexFormatted(publicKey);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return hexString;
    }

    private static String byte2HexFormatted(byte[] arr) {
        StringBuilder str = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++) {
            // toHexString sign-extends negative bytes, e.g. -1 gives "ffffffff", which is cut to
            // its last two characters "ff"; a single digit such as 10 gives "a", padded to "0a".
            String h = Integer.toHexString(arr[i]);
            int l = h.length();
            if (l == 1)
                h = "0" + h;
            if (l > 2)
                h = h.substring(l - 2, l);
            str.append(h.toUpperCase(Locale.US));
            if (i < (arr.length - 1))
                str.append(':');
        }
        return str.toString();
    }

    public static String getMd5(String s) {
        StringBuilder sb = new StringBuilder(40);
        try {
            byte[] bytes;
            // The lock keeps concurrent callers from mixing input in the shared digest.
            synchronized (SignatureUtil.class) {
                // getBytes uses the platform default charset, so the hash depends on it for
                // non-ASCII input.
                bytes = md5Digest.digest(s.getBytes());
            }
            for (int i = 0; i < bytes.length; i++) {
                // A zero high nibble needs a leading "0", e.g. 0x0A gives "0a", so each byte
                // yields two lowercase hex characters.
                if (((bytes[i] & 0xFF) >> 4) == 0) {
                    sb.append("0").append(Integer.toHexString(0xFF & bytes[i]));
                } else {
                    sb.append(Integer.toHexString(0xFF & bytes[i]));
                }
            }
        }catch(ArrayIndexOutOfBoundsException e){
            System.out.println("md5 degest error:"+s);
        }
        return sb.toString();
    }
}
