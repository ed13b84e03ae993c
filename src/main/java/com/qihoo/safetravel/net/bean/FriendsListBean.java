/*
 * Gson target for the contact list reply, reading the contacts array into FriendsRequestBean
 * items; a missing key leaves the list null.
 */
package com.qihoo.safetravel.net.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.List;

/**
 * @brife 获取联系人列表下发的数据
 */
public class FriendsListBean {
    @Expose
    @Since(1.0)
    @SerializedName("contacts")
    public List<FriendsRequestBean> contacts;
}
