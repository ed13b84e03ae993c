/*
 * Computes MD5 digests of byte arrays, strings and files and returns them as hex strings. The
 * string and byte overloads pass through MD5, and ByteConvertor turns the digest bytes into hex.
 * The file methods stream the file and format the digest themselves.
 */
package com.qihoo.safetravel.encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util
{


    /**
     * Returns null only when the MD5 algorithm is unavailable; otherwise the digest is always 16
     * bytes.
     */
    public static byte[] MD5(byte[] bytes) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] result = null;
        if (md != null) {
            md.update(bytes);
            result = md.digest();
        }
        return result;
    }

    public static String getMD5(byte[] bytes) {
        byte[] md5Result = MD5(bytes);
        return ByteConvertor.bytesToHexString(md5Result);
    }

    public static String getMD5(String content) {
        // getBytes uses the platform default charset, so the same text gives the same hash only
        // where that charset matches.
        return getMD5(content.getBytes());
    }

    public static String getFileMD5(File file) {

        // A missing path or a directory yields null instead of an exception.
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Reads in 1024-byte chunks, so large files are hashed without loading them whole.
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Signum 1 keeps the value non-negative, and %032x restores leading zeros that BigInteger
        // drops; e.g. a digest whose first byte is 0x0f still yields 32 characters beginning with
        // 0f.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return String.format("%032x", bigInt);
    }

     public static String getFileMd5(String path) {
        return getFileMD5(new File(path));
    }
}
