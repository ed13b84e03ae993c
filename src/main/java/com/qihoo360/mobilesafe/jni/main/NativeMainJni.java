/*
 * Declares static native methods whose bodies are bound through JNI. The Java side holds no state
 * and no logic, and results come back as booleans, ints, Strings or byte arrays. All are
 * package-private, so only classes in this package can call them. Calling any of them before the
 * native library providing them is loaded throws UnsatisfiedLinkError.
 */
package com.qihoo360.mobilesafe.jni.main;

public class NativeMainJni {

    static native boolean keywordTest(String rulePath, String contents);

    static native boolean keywordUpdate(String url, String file);

    static native byte[] keywordLookup(String rulePath, String host, String contentType, String contents);

    static native boolean cityUpdate(String url, String file);

    static native byte[] cityLookup(String rulePath, String ip);

    static native boolean cityLookupEx(String rulePath, String[] ip, String[] extra);

    static native boolean spamUpdate(String url, String file);

    static native byte[] spamLookup(String rulePath, String number);

    static native String spamLookupPrivate(String rulePath, String number);

    static native byte[] smsIsSpam(String rulePath, String text);

    static native int access(String path, int mode);

    static native int chmod(String path, int mode);

    static native void deleteDir(String dirName);

    static native int getPidRss(int pid);

    static native int getMemInfoSum(byte[] buffer);

    static native byte[] getMemInfo(byte[] buffer);

    static native int getCpuUsage();

    static native int v5Update(int soft, String version, String core, String path);

    static native String getPinyin(int c);

    static native String[] getPinyins(int c);

    static native String simHash(String s);

    static native String ypageLookup(String cfile, String number);
}
