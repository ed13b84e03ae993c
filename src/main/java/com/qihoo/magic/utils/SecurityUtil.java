/*
 * A paired string encrypt and decrypt that build a new cipher from the key text on each call. A
 * value decrypts only with the same key text used to encrypt it.
 */
package com.qihoo.magic.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES for text kept on the device: the key is the first 8 bytes of the key text's MD5, the result
 * Base64. Any failure gives null.
 */
public class SecurityUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String DES_encrypt(String text, String key) {
        try {
            // NO_WRAP gives one line without newlines, and decrypt decodes with the same flag.
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (Exception e) {
            // A null text or key throws inside the try block, so it also gives null.
            return null;
        }
    }

    public static String DES_decrypt(String text, String key) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP)), UTF8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        // MD5 gives 16 bytes, and DESKeySpec uses only the first 8 of them.
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(UTF8));
        // Padding allows text of any length; ECB needs no IV, so the same key and text always give
        // the same output.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)));
        return cipher;
    }
}
