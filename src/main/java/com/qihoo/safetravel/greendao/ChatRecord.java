/*
 * Holds one chat message in public fields with matching getter and setter pairs. There are four
 * constructors: a blank one, one filled from an incoming push message, one for a message the
 * signed-in account writes, and one that takes every field in declaration order. Each of the two
 * message constructors reads the clock once, so its timestamps agree.
 */
package com.qihoo.safetravel.greendao;

import com.qihoo.magic.account.AccountUtil;
import com.qihoo.safetravel.bean.ChatPushMessage;

/**
 * One chat message (table CHAT_RECORD). qid is the family member the conversation is with;
 * isUnRead 0 means unread; isSend 0 failed, 1 sent, 2 sending.
 */
public class ChatRecord {
    public Long id;
    public String fromqid;
    public String toqid;
    public String fromname;
    public String fromavatar;
    public String toname;
    public String toavatar;
    /**
     * The other party in the conversation, not necessarily the sender. It is the sender on
     * incoming messages and the recipient on outgoing ones, so both directions of a chat share one
     * value.
     */
    public String qid;
    public String groupid;
    /**
     * Boxed; copied from the push message's msgid, and left null for messages written on this
     * device.
     */
    public Long messageid;
    public String message;
    public int isUnRead;
    public int isSend;
    public String mark;
    /**
     * Milliseconds from System.currentTimeMillis; for incoming messages, the push's own time when
     * the push carries one.
     */
    public long sendTime;
    public long createTime;
    public long updateTime;
    public int type;
    public boolean istimegap;
    public String other;

    public ChatRecord() {
    }

    /**
     * A message that came from the push/IM channel: from qid to toqid, in the conversation with qid.
     * Its type stays 0, a text: the IM's message type (1, text) is not the record's row type (1 home,
     * 2 company, 3 live share, set by QPushHandlerService.createPushChat).
     */
    public ChatRecord(ChatPushMessage msg) {
        // One clock reading feeds all three timestamps, so createTime equals updateTime, and
        // sendTime too when the push has no time.
        long now = System.currentTimeMillis();
        this.fromqid = msg.qid;
        this.toqid = msg.toqid;
        this.qid = msg.qid;
        this.groupid = msg.groupid;
        this.messageid = msg.msgid;
        this.message = msg.message;
        // A new incoming message starts unread.
        this.isUnRead = 0;
        // A received message counts as sent (1).
        this.isSend = 1;
        // When the push has no time, the local receipt time is used.
        this.sendTime = msg.time != null ? msg.time : now;
        this.createTime = now;
        this.updateTime = now;
    }

    /**
     * A message the signed-in account writes to toqid.
     */
    public ChatRecord(String message, String toqid, String toname) {
        long now = System.currentTimeMillis();
        // The sender is whatever account AccountUtil.getQid reports at the moment of construction.
        this.fromqid = AccountUtil.getQid();
        this.toqid = toqid;
        this.toname = toname;
        // qid is the recipient here and the sender in the push case, so selecting by qid returns
        // both sides of one conversation.
        this.qid = toqid;
        this.message = message;
        // Set to 1, not unread, because the account wrote this message itself.
        this.isUnRead = 1;
        this.sendTime = now;
        this.createTime = now;
        this.updateTime = now;
    }

    /**
     * Sets every field exactly as given, with no defaults or checks; the argument order follows
     * the field declarations.
     */
    public ChatRecord(Long id, String fromqid, String toqid, String fromname, String fromavatar, String toname, String toavatar, String qid, String groupid, Long messageid, String message, int isUnRead, int isSend, String mark, long sendTime, long createTime, long updateTime, int type, boolean istimegap, String other) {
        this.id = id;
        this.fromqid = fromqid;
        this.toqid = toqid;
        this.fromname = fromname;
        this.fromavatar = fromavatar;
        this.toname = toname;
        this.toavatar = toavatar;
        this.qid = qid;
        this.groupid = groupid;
        this.messageid = messageid;
        this.message = message;
        this.isUnRead = isUnRead;
        this.isSend = isSend;
        this.mark = mark;
        this.sendTime = sendTime;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.type = type;
        this.istimegap = istimegap;
        this.other = other;
    }

    /**
     * The getters and setters below only read and write the public fields, so callers may use
     * either form.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFromqid() {
        return fromqid;
    }

    public void setFromqid(String fromqid) {
        this.fromqid = fromqid;
    }

    public String getToqid() {
        return toqid;
    }

    public void setToqid(String toqid) {
        this.toqid = toqid;
    }

    public String getFromname() {
        return fromname;
    }

    public void setFromname(String fromname) {
        this.fromname = fromname;
    }

    public String getFromavatar() {
        return fromavatar;
    }

    public void setFromavatar(String fromavatar) {
        this.fromavatar = fromavatar;
    }

    public String getToname() {
        return toname;
    }

    public void setToname(String toname) {
        this.toname = toname;
    }

    public String getToavatar() {
        return toavatar;
    }

    public void setToavatar(String toavatar) {
        this.toavatar = toavatar;
    }

    public String getQid() {
        return qid;
    }

    public void setQid(String qid) {
        this.qid = qid;
    }

    public String getGroupid() {
        return groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public Long getMessageid() {
        return messageid;
    }

    public void setMessageid(Long messageid) {
        this.messageid = messageid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getIsUnRead() {
        return isUnRead;
    }

    public void setIsUnRead(int isUnRead) {
        this.isUnRead = isUnRead;
    }

    public int getIsSend() {
        return isSend;
    }

    public void setIsSend(int isSend) {
        this.isSend = isSend;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean getIstimegap() {
        return istimegap;
    }

    public void setIstimegap(boolean istimegap) {
        this.istimegap = istimegap;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }
}
