/*
 * Saves the message-center item list for the current account as one JSON string in a preference
 * file named by a fixed prefix plus the qid, and reads it back as a list. Each save replaces the
 * whole stored list.
 */
package com.qihoo.safetravel.model;

import com.qihoo.magic.account.AccountUtil;
import com.qihoo.safetravel.bean.MessageItem;
import com.qihoo.safetravel.net.GsonUtils;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 消息中心数据模型
 */

public class MessageCenterModel {

    private static final String PREF_FILE_PREFIX = "MessageCenter_";
    private static final String KEY = "message_list";

    /**
     * 保存消息中心的消息体到本地
     *
     * @param list
     */
    public static void saveMsgList(List<MessageItem> list) {
        // The list is serialized with GsonUtils and written with apply under the one key,
        // overwriting any earlier list.
        Pref.getSharedPreferences(PREF_FILE_PREFIX + AccountUtil.getQid()).edit()
                .putString(KEY, GsonUtils.objToStr(list)).apply();
    }

    /**
     * 从本地读出来消息中心消息数据
     *
     * @return
     */
    public static List<MessageItem> readMsgList() {
        // A missing key falls back to "[]", so an account with nothing saved gets an empty list.
        MessageItem[] messageItems = GsonUtils.getFromStr(MessageItem[].class, Pref.getSharedPreferences(PREF_FILE_PREFIX
                + AccountUtil.getQid()).getString(KEY, "[]"));
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list, and the copy
        // lets callers add or remove items.
        return new ArrayList<>(Arrays.asList(messageItems));
    }

}
