/*
 * Keeps the list of invitations to follow others in the AddContact preferences file as one JSON
 * string under invite_key. saveAddContactMsg serializes the whole list over any previous value,
 * and readAddContactMsg parses it back into a new mutable list.
 */
package com.qihoo.safetravel.config;

import com.qihoo.safetravel.net.GsonUtils;
import com.qihoo.safetravel.net.bean.FriendsRequestBean;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 保存邀请关注他人信息列表到本地
 */


public class AddContactSettingConfig {

    private static final String KEY = "invite_key";
    private static final String PREF_FILE = "AddContact";

    //保存列表
    public static void saveAddContactMsg(List<FriendsRequestBean> msg) {
        Pref.getSharedPreferences(PREF_FILE).edit().putString(KEY,
                GsonUtils.objToStr(msg)).apply();
    }

    //取出列表
    public static List<FriendsRequestBean> readAddContactMsg() {
        FriendsRequestBean[] list = null;
        List<FriendsRequestBean> data = new ArrayList<>();
        String str = null;
        // When nothing is stored, or the stored string parses to null, the result is an empty
        // list, so this method itself never returns null.
        if ((str = Pref.getSharedPreferences(PREF_FILE).getString(KEY, null)) != null) {
            list = GsonUtils.getFromStr(FriendsRequestBean[].class, str);
            data.addAll(Arrays.asList(list == null ? new FriendsRequestBean[0] : list));
        }
        return data;
    }

}
