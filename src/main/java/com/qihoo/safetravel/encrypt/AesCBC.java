/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, exchanging ciphertext as
 * Base64 text. Each key comes from MD5 of the account qid, a token and a salt: hex characters 8
 * through 23 of the digest give a 16-byte AES-128 key. The account ciphers are built on first use
 * and reused until resetToken clears them, while push ciphers are cached per token. Every public
 * method returns null on any failure.
 */
package com.qihoo.safetravel.encrypt;

import android.text.TextUtils;
import android.util.Base64;

import com.qihoo.magic.account.AccountUtil;
import com.qihoo.magic.logcat.LogUtils;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCBC {
    private static final String TAG = "AesCBC";
    /**
     * Built lazily by initEncClipher and shared by every encrypt call until resetToken clears it.
     */
    private static Cipher sEncClipher;
    private static Cipher sDecClipher;
    public static final String PHONE_NUM = "phone_number";
    public static final String USER_NICK = "user_nick";
    public static final String USER_ICON = "user_icon";
    public static final String USER_LOCAL_ICON = "user_local_icon";
    public static final String USER_RYTOKEN = "ry_tk";

    /**
     * Push-decryption ciphers keyed by the token string; no shown code removes entries.
     */
    private static HashMap<String,Cipher> sCacheCipher = new HashMap<>();

    /**
     * Returns null when datas is null or the cipher could not be built, since doFinal on a null
     * field throws. Base64.DEFAULT output contains line breaks.
     */
    public static String encrypt(String datas) {
        try {
            initEncClipher();
            String result = Base64.encodeToString(sEncClipher.doFinal(datas.getBytes()), Base64.DEFAULT);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    private final static String ivParameter = "0102030405060708", saltParameter = "YOUR_KEY_SALT";

    public static final String TOKEN_KEY = "enc_token";

    /**
     * Call after the stored token or the account qid changes, so the next encrypt or decrypt
     * rebuilds its cipher from the new values; the per-token push cache is left as it is.
     */
    public static void resetToken() {
        sEncClipher = null;
        sDecClipher = null;
    }

    /**
     * MD5 yields 32 hex characters, and substring(8, 24) keeps the 16 characters at indexes 8 to
     * 23, whose bytes form a 128-bit key. If any step throws, the field stays null and the next
     * call tries again.
     */
    private static void initEncClipher() {
        if (sEncClipher == null) {
            try {
                Cipher encCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                String qid = AccountUtil.getQid();
                String token = Pref.getString(TOKEN_KEY, "YOUR_DEFAULT_TOKEN");
                String key = MD5Util.getMD5(qid + token + saltParameter).substring
                        (8, 24);
                LogUtils.p(TAG, "encrypt qid " + qid);
                if(TextUtils.isEmpty(qid)){
                }
                byte[] keyBuff = key.getBytes();
                SecretKeySpec keySpec = new
                        SecretKeySpec(keyBuff, "AES");
                // The key and IV here must be derived exactly as in initDecClipher, or decrypt
                // fails with a padding error.
                encCipher.init(Cipher.ENCRYPT_MODE, keySpec, new
                        IvParameterSpec(ivParameter.getBytes()));
                // Assigned only after init succeeds, so a failed attempt leaves the field null
                // rather than half set.
                sEncClipher = encCipher;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Mirrors initEncClipher with the same qid, stored token and salt, so text from encrypt
     * decrypts here as long as neither value has changed.
     */
    private static void initDecClipher(){
        if (sDecClipher == null) {
            try {
                Cipher decCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                String qid = AccountUtil.getQid();
                String key = MD5Util.getMD5(qid + Pref.getString
                        (TOKEN_KEY, "YOUR_DEFAULT_TOKEN")
                        + saltParameter).substring
                        (8, 24);
                if(TextUtils.isEmpty(qid)){
                }
                byte[] keyBuff = key.getBytes();
                SecretKeySpec keySpec = new
                        SecretKeySpec(keyBuff, "AES");
                decCipher.init(Cipher.DECRYPT_MODE, keySpec, new
                        IvParameterSpec(ivParameter.getBytes()));
                sDecClipher =  decCipher;
            } catch (Exception e) {
            }
        }
    }

    public static String decrypt(String content) {
        try {
            initDecClipher();
            byte[] base64 = Base64.decode(content, Base64.DEFAULT);
            // doFinal returns the cipher to its initialized state, which lets the cached instance
            // serve the next call. Bad Base64, a null cipher or a key that differs from the
            // encrypting one all throw into the catch.
            byte[] decryptBytes = sDecClipher.doFinal(base64);
            String result = new String(decryptBytes);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike decrypt, the key uses the token passed in rather than the stored one, and each
     * distinct token gets its own cached cipher.
     */
    public static String decryptPush(String content,String token) {
        try {
            Cipher cipher = sCacheCipher.get(token);
            // get returns null both for an unseen token and for one stored with a null cipher, so
            // either case triggers a rebuild.
            if(cipher == null){
                cipher = initPushDecClipher(token);
                sCacheCipher.put(token,cipher);
            }
            byte[] decryptBytes = cipher.doFinal(Base64.decode(content, Base64.DEFAULT));
            String result =  new String(decryptBytes);
            LogUtils.p("AesCBC", "decryptPush AES decrypt " + content + " \n result " + result);
            return result;
        } catch (Exception e) {
            LogUtils.p("AesCBC", "decryptPush AES error");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same derivation as initDecClipher, with tk in place of the stored token; returns null if any
     * step throws.
     */
    private static Cipher initPushDecClipher(String tk){
        try {
            Cipher decCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            String qid = AccountUtil.getQid();
            String key = MD5Util.getMD5(qid + tk
                    + saltParameter).substring
                    (8, 24);
            LogUtils.p("AesCBC", "initPushDecClipher decrypt qid " + qid);
            if(TextUtils.isEmpty(qid)){
            }
            byte[] keyBuff = key.getBytes();
            SecretKeySpec keySpec = new
                    SecretKeySpec(keyBuff, "AES");
            decCipher.init(Cipher.DECRYPT_MODE, keySpec, new
                    IvParameterSpec(ivParameter.getBytes()));
            return decCipher;
        } catch (Exception e) {
        }
        return null;
    }
}
