/*
 * Reply for a sent message: its id and two boxed timestamps, either of which may be null.
 */
package com.qihoo.safetravel.net.bean;

public class SendMsgBean {

    public String msgid;//消息id
    public Long createTime;//发送消息时间戳
    public Long sendTime;
}
