/*
 * Rong push receiver whose two callbacks only return true. The base receiver takes this as the app
 * handling notification arrival and clicks itself.
 */
package com.qihoo.safetravel.push;

import android.content.Context;

import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

public class QPushMessageReceiver extends PushMessageReceiver {
    /**
     * 功能描述: 处理通知点击事件,返回为true,表示自已处理通知被点击之后的事件
     */
    @Override
    public boolean onNotificationMessageClicked(Context context,
                                                PushNotificationMessage message) {
        return true;

    }

    /**
     * 接收服务器推送的通知消息，通知到达
     */
    @Override
    public boolean onNotificationMessageArrived(Context context,
                                                PushNotificationMessage message) {
        return true;
    }

}
