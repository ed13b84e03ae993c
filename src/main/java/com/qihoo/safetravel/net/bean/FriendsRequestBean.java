/*
 * One contact entry from the contact list reply; the JSON key nick is stored in name, and username
 * is stored in userName.
 */
package com.qihoo.safetravel.net.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

public class FriendsRequestBean {

    @Expose
    @Since(1.0)
    @SerializedName("icon")
    public String icon;

    @Expose
    @Since(1.0)
    @SerializedName("nick")
    public String name;

    @Expose
    @Since(1.0)
    @SerializedName("qid")
    public String qid;

    @Expose
    @Since(1.0)
    @SerializedName("phone")
    public String phone;

    @Expose
    @Since(1.0)
    @SerializedName("remark")
    public String remark;

    @Expose
    @Since(1.0)
    @SerializedName("username")
    public String userName;


    /**
     * Equality and hashing use only qid, so sets and maps deduplicate contacts by id. qid must be
     * non-null, because both methods call it directly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FriendsRequestBean that = (FriendsRequestBean) o;
        return this.qid.equals(that.qid);
    }

    @Override
    public int hashCode() {
        return this.qid.hashCode();
    }
}
