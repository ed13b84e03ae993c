/*
 * Describes one standalone notification in a message list, with icon, title, type, time and read
 * state. Its natural order puts newer items first, so sorting a list of them gives newest-first.
 */
package com.qihoo.safetravel.bean;

import android.support.annotation.NonNull;

/**
 * 独立消息数据类
 */

public class MessageItem implements Comparable<MessageItem> {

    /*** 用户被移出家庭 */
    public static final int TYPE_FAMILY_DELETE_ME = 100;
    /*** 申请加入的家庭已解散或被拒绝 */
    public static final int TYPE_FAMILY_REJECT_ME = 101;

    /*** 消息头像*/
    public String icon;
    /*** 消息标题*/
    public String title;

    /*** 消息类型*/
    public int msgType;

    /*** 消息时间*/
    public long time;
    /*** 消息状态*/
    public boolean isRead;

    @Override
    public String toString() {
        return "MessageItem{" +
                "icon='" + icon + '\'' +
                ", title='" + title + '\'' +
                ", msgType=" + msgType +
                ", time=" + time +
                ", isRead=" + isRead +
                '}';
    }

    /**
     * 按时间倒序排列,较新的消息排在前面
     */
    @Override
    public int compareTo(@NonNull MessageItem another) {
        // Compares instead of subtracting, so long times never overflow an int; e.g. this.time 5
        // against another.time 9 gives 1, placing this after the newer item.
        return another.time == this.time ? 0 : another.time > this.time ? 1 : -1;
    }
}
