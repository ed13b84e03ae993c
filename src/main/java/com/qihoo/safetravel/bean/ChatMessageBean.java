/*
 * Holds one chat message as public fields: sender and receiver names, avatars and ids, text, read
 * and send flags, type, group and message ids, and three timestamps. It implements Serializable.
 */
package com.qihoo.safetravel.bean;

import java.io.Serializable;

public class ChatMessageBean extends ChatDbBaseBean implements Serializable {

    /**
     * Starts at -1 until assigned; it takes no part in equals, which uses only getSignKey.
     */
    public Long id = -1L;

    public String message;

    public String mark;

    public String fromname;
    public String toname;

    public String fromavatar;
    public String toavatar;

    public String fromqid;
    public String toqid;
    public String qid;

    public String other;

    public int isSend;

    public int isUnRead;

    public int type;

    public String groupid;
    public Long messageid;

    public long createTime;
    public long updateTime;
    public long sendTime;

    @Override
    public <T extends ChatDbBaseBean> T save() {
        return null;
    }

    @Override
    public <T extends ChatDbBaseBean> T load() {
        return null;
    }

    @Override
    public <T extends ChatDbBaseBean> T cloneBy(T src) {
        return null;
    }

    @Override
    public <T> T getSignKey() {
        return null;
    }

}
