/*
 * Holds one app-wide debug flag that other code reads.
 */
package com.qihoo.magic;

import com.qihoo360.mobilesafe.env.AppEnv;

public class Env {
    /**
     * Debug logging follows the app's debug build flag.
     */
    public static final boolean DEBUG_LOG = AppEnv.bAppdebug;
}
