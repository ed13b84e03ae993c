/*
 * Logcat wrappers that prefix every tag with "SNS_TAG: " and replace a null message by the text
 * "null". Each level method logs only if LOG_LEVEL_MIN is at or below that level's Log constant.
 * Named helpers such as log, chat and database forward to e with a fixed method name.
 */
package com.qihoo.magic.logcat;

import android.app.Activity;
import android.util.Log;

/**
 * 简便log测试输出的工具类
 *
 */
public class LogUtils {

    /**
     * At 6, equal to Log.ERROR, only the e overloads write anything; i (4), d (3), w (5) and v (2)
     * fall below it and stay silent.
     */
    private static final int LOG_LEVEL_MIN = 6;

    private static final String SNS_TAG = "SNS_TAG: ";

    /**
     * Method "log" gives the tag "SNS_TAG:  log ", with two spaces after the colon and one at the
     * end.
     */
    private static String getTAG(String method) {
        return new StringBuffer().append(SNS_TAG).append(" ").append(method)
                .append(" ").toString();
    }

    private static String getStr(String msg){
        return msg==null?"null":msg;
    }

    public static int tar=0;

    /**
     * Uses the activity's canonical class name as the method part; a null activity logs nothing.
     */
    public static void i(Activity ctx, String msg) {
        if(ctx!=null)
            i(ctx.getClass().getCanonicalName(),msg);
    }
    public static void i(String method, String msg) {
        if (LOG_LEVEL_MIN <= Log.INFO)Log.i(getTAG(method),getStr(msg));
    }


    /**
     * A null object is dropped here, while the String overload would log it as "null".
     */
    public static void e(String method, Object msg) {
        if (msg!=null)  e(method,String.valueOf(msg));
    }

    public static void e(String method, String msg) {
        if (LOG_LEVEL_MIN <= Log.ERROR)Log.e(getTAG(method),getStr(msg));
    }

    public static void e(String method, String msg, Throwable tr) {
        if (LOG_LEVEL_MIN <= Log.ERROR)Log.e(getTAG(method),getStr(msg), tr);
    }

    public static void d(String method,String msg){
        if (LOG_LEVEL_MIN <= Log.DEBUG)Log.d(getTAG(method), getStr(msg));
    }

    public static void w(String method, String msg) {
        if (LOG_LEVEL_MIN <= Log.WARN)Log.w(getTAG(method),getStr(msg));
    }

    public static void w(String method, String msg, Throwable tr) {
        if (LOG_LEVEL_MIN <= Log.WARN)Log.w(getTAG(method), getStr(msg), tr);
    }

    public static void v(String method, String msg) {
        if (LOG_LEVEL_MIN <= Log.VERBOSE)Log.v(getTAG(method), getStr(msg));
    }

    public static void v(String method, String msg, Throwable tr) {
        if (LOG_LEVEL_MIN <= Log.VERBOSE)Log.v(getTAG(method), getStr(msg), tr);
    }

    public static void userRelation(Object o){
        e("care_uncare_user_relation",o);
    }
    public static void log(String msg){
        e("log",msg);
    }
    public static void chat(Object o){
        e("chat_chat", o);
    }
    public static void p(String method, String msg){
    }
    public static void database(String msg){
        e("database",msg);
    }

    public static void plugin(String msg) { e("plugin_error", msg); }

    public static void newMessage(String msg){
        e("new_message", msg);
    }
    public static void newConversation(String msg){
        e("new_conversation", msg);
    }
}
