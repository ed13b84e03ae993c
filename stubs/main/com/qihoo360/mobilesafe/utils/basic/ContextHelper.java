// Stand-in for the mobile-safe base library's context helper
// (com.qihoo360.mobilesafe.utils.basic.ContextHelper): a system service that never throws;
// null when the context has none or refuses it.
package com.qihoo360.mobilesafe.utils.basic;

import android.content.Context;

public class ContextHelper {

    public static Object getSystemService(Context context, String name) {
        try {
            return context.getSystemService(name);
        } catch (Exception e) {
            return null;
        }
    }
}
