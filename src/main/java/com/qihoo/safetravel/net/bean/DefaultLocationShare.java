/*
 * Gson target for the location-share flag. state is read from the JSON key stat and holds a string
 * code, with "1" meaning enabled and "0" meaning disabled.
 */
package com.qihoo.safetravel.net.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

/**
 * @brife 重定位请求下发字段
 */
public class DefaultLocationShare {

    public static final String LOCATION_SHARE_ENABLED = "1";
    public static final String LOCATION_SHARE_DISABLED = "0";

    @Expose
    @Since(1.0)
    @SerializedName("stat")
    public String state;
}
