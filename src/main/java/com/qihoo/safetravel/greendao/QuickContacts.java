/*
 * Holds one emergency contact in public fields with getter and setter pairs, a blank constructor
 * and one that sets every field; it has no logic or validation.
 */
package com.qihoo.safetravel.greendao;

/**
 * The emergency contact, as stored (QUICK_CONTACTS) and as the server's emergency list gives it.
 */
public class QuickContacts {
    public Long id;
    public String phone;
    public String nick;
    public String icon;
    public String remark;
    public String qid;

    public QuickContacts() {
    }

    /**
     * Sets every field as given, in declaration order, with no checks; null values are kept.
     */
    public QuickContacts(Long id, String phone, String nick, String icon, String remark, String qid) {
        this.id = id;
        this.phone = phone;
        this.nick = nick;
        this.icon = icon;
        this.remark = remark;
        this.qid = qid;
    }

    /**
     * The getters and setters below only mirror the public fields.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getQid() {
        return qid;
    }

    public void setQid(String qid) {
        this.qid = qid;
    }
}
