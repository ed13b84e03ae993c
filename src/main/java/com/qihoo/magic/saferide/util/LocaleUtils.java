/*
 * Detects Han characters in text by walking it one code point at a time.
 */
package com.qihoo.magic.saferide.util;

/**
 * Script checks on text.
 */
public class LocaleUtils {

    /**
     * True when the text holds at least one Han (Chinese) character.
     */
    public static boolean isChinese(String text) {
        if (text == null) {
            return false;
        }
        // Walking by code point means a Han character stored as a surrogate pair is still matched;
        // i advances by 1 or 2 chars.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }
}
