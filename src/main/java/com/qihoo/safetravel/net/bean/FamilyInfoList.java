/*
 * Gson target that reads the JSON array cards into FamilyInfo entries; a missing key leaves the
 * list null.
 */
package com.qihoo.safetravel.net.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.List;

/**
 * @brife 请求亲人信息
 */
public class FamilyInfoList {

    @Expose
    @Since(1.0)
    @SerializedName("cards")
    public List<FamilyInfo> familyInfoList;


}
