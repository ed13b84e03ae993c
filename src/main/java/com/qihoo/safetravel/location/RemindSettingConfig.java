/*
 * Stores the settings for two location reminders, one read through type 1 and one through any
 * other type, in a single preference file, with one pair of get and set methods per value. Every
 * key is built from a constant name plus the current account's qid, so each signed-in account
 * keeps its own values and sees defaults until it writes its own. The type-based getters at the
 * end pick between the two reminders' getters, so callers can pass a reminder type instead of
 * calling the named pairs.
 */
package com.qihoo.safetravel.location;

import android.text.TextUtils;

import com.qihoo.magic.account.AccountUtil;
import com.qihoo360.mobilesafe.ipcpref.Pref;

public class RemindSettingConfig {

    /**
     * Name of the one preference file behind every getter and setter in this class.
     */
    private static final String XML_FILE = "remindsetting";
    /**
     * The two *_STATE keys hold the boolean on/off switches that getRemindState reads; the
     * *_REMIND_STATE keys further down hold separate int values.
     */
    private static final String REACH_HOME_STATE = "reach_home_state";
    private static final String OFF_WORK_STATE = "off_work_state";
    private static final String REACH_HOME_REMIND_ADDRESS = "reach_home_remind_address";
    private static final String OFF_WORK_REMIND_ADDRESS = "off_work_remind_address";
    private static final String REACH_HOME_REMIND_ADDRESS_XY = "reach_home_remind_address_xy";
    private static final String OFF_WORK_REMIND_ADDRESS_XY = "off_work_remind_address_xy";
    private static final String OFF_WORK_REMIND_AREA_VALUE = "off_work_remind_area_value";
    private static final String REACH_HOME_REMIND_AREA_VALUE = "reach_home_remind_area_value";
    private static final String REACH_HOME_REMIND_TIME_LIMIT = "reach_home_remind_time_limit";
    private static final String OFF_WORK_REMIND_TIME_LIMIT = "off_work_remind_time_limit";
    private static final String REACH_HOME_REMIND_STATE = "reach_home_remind_state";
    private static final String OFF_WORK_REMIND_STATE = "off_work_remind_state";
    /**
     * This key and REMIND_CONTACTS also take the reminder type before the qid, e.g. type 1 and qid
     * "abc" give "commit_set_remind_state1abc".
     */
    private static final String COMMIT_SET_REMIND_STATE = "commit_set_remind_state";
    private static final String REMIND_CONTACTS = "remind_contacts";

    /**
     * 下班提醒开关
     *
     * @param checked
     */
    public static void setOffWorkState(boolean checked) {
        // The qid suffix keeps each account's switch apart, and the getter below returns false for
        // an account that never called this.
        Pref.getSharedPreferences(XML_FILE).edit().putBoolean(OFF_WORK_STATE + AccountUtil.getQid(), checked).commit();
    }

    /**
     * 获取下班提醒开关
     *
     * @return
     */
    public static boolean getOffWorkState() {
        return Pref.getSharedPreferences(XML_FILE).getBoolean(OFF_WORK_STATE + AccountUtil.getQid(), false);
    }

    /**
     * 到家提醒开关
     *
     * @param checked
     */
    public static void setReachHomeState(boolean checked) {
        Pref.getSharedPreferences(XML_FILE).edit().putBoolean(REACH_HOME_STATE + AccountUtil.getQid(), checked).commit();
    }

    /**
     * 获取到家提醒开关
     *
     * @return
     */
    public static boolean getReachHomeState() {
        return Pref.getSharedPreferences(XML_FILE).getBoolean(REACH_HOME_STATE + AccountUtil.getQid(), false);
    }

    /**
     * 设置下班提醒范围距离
     *
     * @param str
     */
    public static void setOffWorkRemindAreaValue(String str) {
        // The range is kept as display text with its unit, not as a number, and no format is
        // checked on write.
        Pref.getSharedPreferences(XML_FILE).edit().putString(OFF_WORK_REMIND_AREA_VALUE + AccountUtil.getQid(), str).commit();
    }

    /**
     * 获取下班提醒范围距离
     *
     * @return
     */
    public static String getOffWorkRemindAreaValue() {
        // The default is the text "300米"; a caller that needs a number must read it out of the
        // string.
        return Pref.getSharedPreferences(XML_FILE).getString(OFF_WORK_REMIND_AREA_VALUE + AccountUtil.getQid(), "300米");
    }

    /**
     * 设置到家提醒范围距离
     *
     * @param str
     */
    public static void setRechHomeRemindAreaValue(String str) {
        // Has its own key apart from the off-work range, so setting one range leaves the other
        // unchanged.
        Pref.getSharedPreferences(XML_FILE).edit().putString(REACH_HOME_REMIND_AREA_VALUE + AccountUtil.getQid(), str)
                .commit();
    }

    /**
     * 获取到家提醒范围距离
     *
     * @return
     */
    public static String getRechHomeRemindAreaValue() {
        return Pref.getSharedPreferences(XML_FILE).getString(REACH_HOME_REMIND_AREA_VALUE + AccountUtil.getQid(), "300米");
    }

    /**
     * 设置到家提醒时间段
     *
     * @param str
     */
    public static void setRechHomeRemindTimeLimit(String str) {
        // Stored as given, with no check of its format.
        Pref.getSharedPreferences(XML_FILE).edit().putString(REACH_HOME_REMIND_TIME_LIMIT + AccountUtil.getQid(), str)
                .commit();
    }

    /**
     * 获取到家提醒时间段
     *
     * @return
     */
    public static String getRechHomeRemindTimeLimit() {
        // The default keeps the start and end times in one string joined by "~"; the off-work
        // getter below uses the same shape.
        return Pref.getSharedPreferences(XML_FILE).getString(REACH_HOME_REMIND_TIME_LIMIT + AccountUtil.getQid(), "20:30~22:30");
    }

    /**
     * 设置下班提醒时间段
     *
     * @param str
     */
    public static void setOffWorkRemindTimeLimit(String str) {
        Pref.getSharedPreferences(XML_FILE).edit().putString(OFF_WORK_REMIND_TIME_LIMIT + AccountUtil.getQid(), str)
                .commit();
    }

    /**
     * 获取下班提醒时间段
     *
     * @return
     */
    public static String getOffWorkRemindTimeLimit() {
        return Pref.getSharedPreferences(XML_FILE).getString(OFF_WORK_REMIND_TIME_LIMIT + AccountUtil.getQid(), "18:30~20:30");
    }

    /**
     * 设置下班提醒地址
     *
     * @param str
     */
    public static void setOffWorkRemindAddress(String str) {
        // Free text, stored without any check; the getter falls back to "北京" until this is called.
        Pref.getSharedPreferences(XML_FILE).edit().putString(OFF_WORK_REMIND_ADDRESS + AccountUtil.getQid(), str).commit();
    }

    /**
     * 获取下班提醒地址
     *
     * @return
     */
    public static String getOffWorkRemindAddress() {
        return Pref.getSharedPreferences(XML_FILE).getString(OFF_WORK_REMIND_ADDRESS + AccountUtil.getQid(), "北京");
    }

    /**
     * 设置到家提醒地址
     *
     * @param str
     */
    public static void setRechHomeRemindAddress(String str) {
        Pref.getSharedPreferences(XML_FILE).edit().putString(REACH_HOME_REMIND_ADDRESS + AccountUtil.getQid(), str).commit();
    }

    /**
     * 获取到家提醒地址
     *
     * @return
     */
    public static String getRechHomeRemindAddress() {
        return Pref.getSharedPreferences(XML_FILE).getString(REACH_HOME_REMIND_ADDRESS + AccountUtil.getQid(), "北京");
    }

    /**
     * 设置下班提醒地址xy
     *
     * @param str
     */
    public static void setOffWorkRemindAddressXY(String str) {
        // A null or empty value is replaced by the same text the getter returns as its default, so
        // a cleared coordinate reads back like one never set.
        if (TextUtils.isEmpty(str)) {
            str = "0.000,0.000";
        }
        Pref.getSharedPreferences(XML_FILE).edit().putString(OFF_WORK_REMIND_ADDRESS_XY + AccountUtil.getQid(), str).commit();
    }

    /**
     * 获取下班提醒地址xy
     *
     * @return
     */
    public static String getOffWorkRemindAddressXY() {
        // Returns the coordinate pair as one comma-separated string; callers split it themselves.
        return Pref.getSharedPreferences(XML_FILE).getString(OFF_WORK_REMIND_ADDRESS_XY + AccountUtil.getQid(), "0.000,0.000");
    }

    /**
     * 设置到家提醒地址xy
     *
     * @param str
     */
    public static void setRechHomeRemindAddressXY(String str) {
        if (TextUtils.isEmpty(str)) {
            str = "0.000,0.000";
        }
        Pref.getSharedPreferences(XML_FILE).edit().putString(REACH_HOME_REMIND_ADDRESS_XY + AccountUtil.getQid(), str).commit();
    }

    /**
     * 获取到家提醒地址xy
     *
     * @return
     */
    public static String getRechHomeRemindAddressXY() {
        return Pref.getSharedPreferences(XML_FILE).getString(REACH_HOME_REMIND_ADDRESS_XY + AccountUtil.getQid(), "0.000,0.000");
    }

    /**
     * 设置到家提醒状态
     *
     * @param state
     */
    public static void setRechHomeRemindState(int state) {
        // Any int is accepted with no range check, and the getter returns 0 until a value is
        // written.
        Pref.getSharedPreferences(XML_FILE).edit().putInt(REACH_HOME_REMIND_STATE + AccountUtil.getQid(), state).commit();
    }

    /**
     * 获取到家提醒状态
     */
    public static int getRechHomeRemindState() {
        return Pref.getSharedPreferences(XML_FILE).getInt(REACH_HOME_REMIND_STATE + AccountUtil.getQid(), 0);
    }

    /**
     * 设置下班提醒状态
     *
     * @param state
     */
    public static void setOffWorkRemindState(int state) {
        Pref.getSharedPreferences(XML_FILE).edit().putInt(OFF_WORK_REMIND_STATE + AccountUtil.getQid(), state).commit();
    }

    /**
     * 获取下班提醒状态
     */
    public static int getOffWorkRemindState() {
        return Pref.getSharedPreferences(XML_FILE).getInt(OFF_WORK_REMIND_STATE + AccountUtil.getQid(), 0);
    }

    /**
     * 设置当前用户提交了修改
     *
     * @param type
     * @param state
     */
    public static void setCommitSetRemindState(int type, boolean state) {
        // The type goes into the key, so each reminder type keeps its own flag per account.
        Pref.getSharedPreferences(XML_FILE).edit().putBoolean(COMMIT_SET_REMIND_STATE + type + AccountUtil.getQid(), state)
                .commit();
    }

    /**
     * 获取当前用户提交了修改
     */
    public static boolean getCommitSetRemindState(int type) {
        // Defaults to true, so a type that was never written reads as committed.
        return Pref.getSharedPreferences(XML_FILE).getBoolean(COMMIT_SET_REMIND_STATE + type + AccountUtil.getQid(),
                true);
    }


    /**
     * 到家提醒/下班提醒 提醒人
     *
     * @param strContacts
     * @param type        提醒类型，1下班，2到家
     */
    public static void setRemindContacts(String strContacts, int type) {
        // Saved as the single string given, and the getter hands back that same text.
        Pref.getSharedPreferences(XML_FILE).edit()
                .putString(REMIND_CONTACTS + type + AccountUtil.getQid(), strContacts)
                .commit();
    }

    /**
     * 到家提醒/下班提醒 提醒人
     *
     * @param type 提醒类型，1下班，2到家
     */
    public static String getRemindContacts(int type) {
        // Unlike the other getters this one has no fallback and returns null when nothing was
        // stored for this type and account, so callers must check for null.
        return Pref.getSharedPreferences(XML_FILE)
                .getString(REMIND_CONTACTS + type + AccountUtil.getQid(), null);
    }

    public static String getRemindAddressXY(int type) {
        // Only type 1 selects the off-work value; every other type, e.g. 2 or 0, falls through to
        // the reach-home value, and the getters below follow the same rule.
        if (type == 1) {
            return getOffWorkRemindAddressXY();
        }
        return getRechHomeRemindAddressXY();
    }

    public static String getRemindAddress(int type) {
        if (type == 1) {
            return getOffWorkRemindAddress();
        }
        return getRechHomeRemindAddress();
    }

    public static String getRemindArea(int type) {
        if (type == 1) {
            return getOffWorkRemindAreaValue();
        }
        return getRechHomeRemindAreaValue();
    }

    public static String getRemindTimeLimit(int type) {
        if (type == 1) {
            return getOffWorkRemindTimeLimit();
        }
        return getRechHomeRemindTimeLimit();
    }

    /**
     * Reads the boolean on/off switches, not the int values kept under the *_REMIND_STATE keys.
     */
    public static boolean getRemindState(int type) {
        if (type == 1) {
            return getOffWorkState();
        }
        return getReachHomeState();
    }

}
