/*
 * Holds one family member entry and supplies how lists treat it: a display name chosen from
 * several fields, equality by familyqid, and an ordering by update time. cloneFromNet maps a
 * server record onto a new, unsaved entry. FamilyDao stores the entry by reading it through the
 * getters and rebuilding it through the full constructor or the setters.
 */
package com.qihoo.safetravel.greendao;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.qihoo.magic.account.AccountUtil;
import com.qihoo.safetravel.net.bean.FriendsRequestBean;

/**
 * One family member of the account qid (table FAMILY). Two entries are equal when their familyqid
 * is; the list sorts the latest update first.
 */
public class Family implements Comparable<Family> {
    /**
     * Row key: null until FamilyDao inserts the entry, which then sets it to the new row id.
     */
    public Long id;
    /** the account that owns this entry */
    public String qid;
    /**
     * The member's own account id; equals and hashCode look at this field alone.
     */
    public String familyqid;
    public String nickname;
    public String remark;
    public String phonenum;
    public String avatar;
    public String userName;
    public String address;
    /**
     * Coordinates are kept as text and stored in TEXT columns.
     */
    public String longitude;
    public String latitude;
    /**
     * Boxed, so an entry may have no time; compareTo counts null as 0, which places such entries
     * last.
     */
    public Long lastUpdateTime;
    /**
     * currentState and remindType are primitives stored in NOT NULL columns, so a fresh entry
     * carries 0 for each.
     */
    public int currentState;
    public int remindType;
    /** unread chat count, shown only; not stored */
    public int numberOfNewMsg;

    public Family() {
    }

    /**
     * FamilyDao.readEntity passes cursor columns 0 to 13 in exactly this argument order, so adding
     * or moving a field means changing both.
     */
    public Family(Long id, String qid, String familyqid, String nickname, String remark, String phonenum, String avatar, String userName, String address, String longitude, String latitude, Long lastUpdateTime, int currentState, int remindType) {
        this.id = id;
        this.qid = qid;
        this.familyqid = familyqid;
        this.nickname = nickname;
        this.remark = remark;
        this.phonenum = phonenum;
        this.avatar = avatar;
        this.userName = userName;
        this.address = address;
        this.longitude = longitude;
        this.latitude = latitude;
        this.lastUpdateTime = lastUpdateTime;
        this.currentState = currentState;
        this.remindType = remindType;
    }

    /**
     * A contact from the server's list, owned by the signed-in account.
     */
    public static Family cloneFromNet(FriendsRequestBean bean) {
        // id stays null, so an insert creates a new row; address, coordinates, lastUpdateTime and
        // the two ints are left at their defaults.
        Family family = new Family();
        // The owner is whichever account is signed in when this runs.
        family.qid = AccountUtil.getQid();
        family.familyqid = bean.qid;
        family.nickname = bean.name;
        family.remark = bean.remark;
        family.phonenum = bean.phone;
        family.avatar = bean.icon;
        family.userName = bean.userName;
        return family;
    }

    /**
     * The name to show: remark, else nickname, else phone number, else user name, else "".
     */
    public String getNicknameNotNull() {
        // TextUtils.isEmpty treats null and "" alike, so an empty remark falls through to the
        // nickname.
        if (!TextUtils.isEmpty(remark)) {
            return remark;
        } else if (!TextUtils.isEmpty(nickname)) {
            return nickname;
        } else if (!TextUtils.isEmpty(phonenum)) {
            return phonenum;
        } else if (!TextUtils.isEmpty(userName)) {
            return userName;
        }
        return "";
    }

    @Override
    public int compareTo(@NonNull Family another) {
        long mine = lastUpdateTime == null ? 0 : lastUpdateTime;
        long his = another.lastUpdateTime == null ? 0 : another.lastUpdateTime;
        // Compares explicitly rather than casting a long difference to int, which could flip the
        // sign. Example: times 2000 and 1000 give -1, so the 2000 entry sorts first.
        return mine == his ? 0 : mine > his ? -1 : 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Family)) return false;
        // TextUtils.equals counts two null familyqids as equal, so two entries that both lack one
        // are equal.
        return TextUtils.equals(familyqid, ((Family) o).familyqid);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: a null familyqid hashes to 0, and equal familyqids give equal
        // hashes.
        return familyqid != null ? familyqid.hashCode() : 0;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getQid() {
        return qid;
    }

    public void setQid(String qid) {
        this.qid = qid;
    }

    public String getFamilyqid() {
        return familyqid;
    }

    public void setFamilyqid(String familyqid) {
        this.familyqid = familyqid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getPhonenum() {
        return phonenum;
    }

    public void setPhonenum(String phonenum) {
        this.phonenum = phonenum;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public int getCurrentState() {
        return currentState;
    }

    public void setCurrentState(int currentState) {
        this.currentState = currentState;
    }

    public int getRemindType() {
        return remindType;
    }

    public void setRemindType(int remindType) {
        this.remindType = remindType;
    }
}
