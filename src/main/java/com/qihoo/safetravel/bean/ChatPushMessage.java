/*
 * Carries one pushed chat message as plain public values: ids, group, text, message id, time and
 * type.
 */
package com.qihoo.safetravel.bean;

public class ChatPushMessage {
    public String qid;
    public String groupid;
    public String message;
    public Long msgid;
    public String toqid;
    public Long time;
    public int type;
}
