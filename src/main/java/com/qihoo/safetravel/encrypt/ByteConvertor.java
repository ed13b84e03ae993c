/*
 * Turns a byte array into a hex string.
 */
package com.qihoo.safetravel.encrypt;

public class ByteConvertor {

    /** Lower-case hex, two digits a byte; null for null. */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops sign extension: byte -1 gives digits 15 and 15, so
            // "ff".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
