/*
 * Gson target for the reply after adding a contact, reading only the integer under the JSON key
 * state.
 */
package com.qihoo.safetravel.net.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

/**
 * @brife 添加联系人之后下发字段
 */
public class AddContactResponse {

    @Expose
    @Since(1.0)
    @SerializedName("state")
    public int state;
}
