/*
 * Appends an API key, a timestamp and an MD5 signature to request URLs. The one shared instance is
 * set up either from the manifest meta-data entry "com.qihoo.lbs.KEY" or directly through
 * initWithKey or initWithKeyAndSecret. The secret is either passed in or built from the SHA-1
 * fingerprint of the app's signing certificate plus the package name. buildSignedUrl signs with
 * whatever appKey and signature hold, so one of the init paths has to run first.
 */
package com.qihoo.srautosdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

final class UrlSigner {
    public static boolean debug = false;
    public static UrlSigner instance = new UrlSigner();

    private String appKey;
    private String signature;
    /**
     * Static flag that makes initFromManifest a no-op once any init has succeeded, including a
     * direct initWithKeyAndSecret call.
     */
    private static boolean initialized = false;

    /**
     * One MD5 instance used by every md5 call; if MD5 is unavailable it stays null, the
     * NullPointerException is caught in md5, and md5 returns an empty string.
     */
    private static MessageDigest digest = null;
    static
    {
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private UrlSigner(){
    }

    public static void initFromManifest(Context context){
        if (!initialized) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle b = ai.metaData;
                String appKey = null;
                if (b != null) {
                    appKey = b.getString("com.qihoo.lbs.KEY");
                }
                // A missing or empty key leaves initialized false, so a later call reads the
                // manifest again.
                if(appKey != null && appKey.length() > 0){
                    UrlSigner.instance.initWithKey(context, appKey);
                    initialized = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void initWithKey(Context context, String key){
        initWithKeyAndSecret(context, key, null);
    }
    
    //初始化函数
    //context为应用程序句柄，key为用户申请的，appSecret为验证方式的一种
    public final void initWithKeyAndSecret(Context context, String key, String appSecret){
        this.appKey = key;
        
        if (appSecret != null) {
            this.signature = appSecret;
            
            if (debug)
                Log.d("geocode", "signature: appSecret:" + "***" + ",key:" + key);
        } else {
            String sha1 = getSha1Signature(context);
            this.signature = sha1 + ";" + context.getPackageName();
            
            if (debug)
                Log.d("geocode", "signature: packageName:" + context.getPackageName() + ",SHA1:" + sha1 + ",key:" + key);
        }

        initialized = true;
    }
    
    //这个地方是增加URL的signature验证方法
    public final String buildSignedUrl(String url){
        String key = this.appKey;
        String secret = this.signature;
        
        // Seconds since the epoch; the same value goes into the signed string and into the
        // active_time parameter.
        long activeTime = System.currentTimeMillis() / 1000L; 
        
        int i = url.indexOf("//");
        String prefix = "";
        if(i != -1){
            prefix = url.substring(0, i + 2);
            url = url.substring(i + 2);
        }
        String path = "/";
        i = url.indexOf('/');
        if(i != -1){
            path = url.substring(i);
            url = url.substring(0, i);
        }
        String query = "";
        int j = path.indexOf('?');
        if (j != -1){
            query = j == path.length() - 1 ? "" : path.substring(j + 1);
            path = path.substring(0, j);
        }
        //生成签名的结构体
        String urlPath = path + "?" + query;
        // For the example this signs "/a/b?x=1#key#time#secret". The '?' is kept even with an
        // empty query, for example "/a?#key#...".
        String signInfo = urlPath + "#" + key + "#" + activeTime + "#" + secret;
        
        String signOld = md5(signInfo);
        
        url = prefix + url + path + "?apikey=" + key + "&active_time=" + activeTime + "&sn=" + signOld;
        if (query.length() > 0) { 
            url = url + "&" + query;
        }
        return url;
    }

    //获取手机SHA1Key方式
    private static String getSha1Signature(Context context)
    {
            //Get the first signature from the package info
        byte[] sig = null;
        String key = null;
        PackageManager pkgManager = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = pkgManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        }
        catch (PackageManager.NameNotFoundException e2)
        {
            e2.printStackTrace();
        }
        sig = packageInfo.signatures[0].toByteArray();
        
        //generate the SHA-1 signature of the certificate
        final InputStream input = new ByteArrayInputStream(sig);
        CertificateFactory factory = null;
        try
        {
            factory = CertificateFactory.getInstance("X509");
        }
        catch (CertificateException e1)
        {
            e1.printStackTrace();
        }
        X509Certificate cert = null;
        try
        {
            cert = (X509Certificate) factory.generateCertificate(input);
        }
        catch (CertificateException e)
        {
            e.printStackTrace();
        }
        try
        {
            final MessageDigest md = MessageDigest.getInstance("SHA1");
            final byte[] publicKey = md.digest(cert.getEncoded());
            key = toHex(publicKey);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (CertificateEncodingException e)
        {
            e.printStackTrace();
        }
        return key;
    }

    //sha1需要的格式
    private static String toHex(byte [] data) {
        // Integer.toHexString sign-extends negative bytes to eight digits, so only the last two
        // are kept. Byte -1 gives "ffffffff" and then "FF", byte 10 gives "a" and then "0A". The
        // output is upper-case pairs joined by colons, such as "0A:FF".
        StringBuilder si = new StringBuilder(data.length << 1);
        for (int pos=0; pos < data.length; pos++) {
            String mi = Integer.toHexString(data[pos]);
            int len = mi.length();
            if (len == 1) {
                mi = "0" + mi;
            }
            if (len > 2) {
                mi = mi.substring(len-2, len);
            }
            si.append(mi.toUpperCase(Locale.US));
            if (pos < data.length -1) {
                si.append(':');
            }
        }
        return si.toString();
    }

    //MD5方式进行编码，返回小写十六进制
    public static String md5(String s)
    {
        // Each byte becomes two lower-case hex digits, padded when the high nibble is zero (0x0b
        // gives "0b"). getBytes uses the platform default charset.
        StringBuilder sb = new StringBuilder(40);
        try
        {
            for (byte b : digest.digest(s.getBytes()))
            {
                if (((b & 0xff) >> 4) == 0)
                {
                    sb.append("0").append(Integer.toHexString(b & 0xff));
                } else
                {
                    sb.append(Integer.toHexString(b & 0xff));
                }
            }
        } catch (ArrayIndexOutOfBoundsException e)
        {
            System.out.println("md5 degest error:" + s);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
