/*
 * Tests the start of the default locale's string form, so 'zh_CN' and 'zh_TW' both count as
 * Chinese.
 */
package com.qihoo.magic.utils;

import java.util.Locale;

public class LangUtils {
    public static boolean isZH() {
        if(Locale.getDefault().toString().startsWith("zh")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isEN() {
        if(Locale.getDefault().toString().startsWith("en")) {
            return true;
        } else {
            return false;
        }
    }
}
