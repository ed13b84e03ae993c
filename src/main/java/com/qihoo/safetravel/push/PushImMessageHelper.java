/*
 * Both methods parse a JSON chat push into ChatPushMessage and wrap it in a ChatRecord.
 * newImMessageAccept also stores the record through GreenDaoHelper before returning it, while
 * getMessageFromPush only converts.
 */
package com.qihoo.safetravel.push;

import com.qihoo.safetravel.bean.ChatPushMessage;
import com.qihoo.safetravel.greendao.ChatRecord;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.net.GsonUtils;

public class PushImMessageHelper {


    public static ChatRecord newImMessageAccept(String message) {
        ChatPushMessage chatPushMessage = GsonUtils.getFromStr(ChatPushMessage.class, message);
        ChatRecord data = new ChatRecord(chatPushMessage);
        // The record is stored here, before any caller checks screen visibility, so it is kept
        // whether or not a notification follows.
        GreenDaoHelper.getIns().addChatMessage(data);
        return data;
    }

    public static ChatRecord getMessageFromPush(String chatPushMessage) {

        ChatPushMessage message = GsonUtils.getFromStr(ChatPushMessage.class, chatPushMessage);
        ChatRecord msg = new ChatRecord(message);
        return msg;
    }
}
