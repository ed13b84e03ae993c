/*
 * Describes one family member's last reported position: an id, coordinates as strings, an address,
 * a numeric time and a share state. Gson fills these fields through the annotated JSON keys. state
 * takes one of three string codes: real-time sharing, normal location, or sharing turned off.
 * Equality and hashing depend only on qid, so two reports for the same member collapse into one
 * entry in sets and maps even when their positions differ.
 */
package com.qihoo.safetravel.net.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

/**
 * @brife 添加联系人请求下发的字段
 */
public class FamilyInfo {
    public static final String STATE_REAL_TIME_SHARING = "1";
    public static final String STATE_NORMAL_LOCATION = "2";
    public static final String STATE_LOCATION_SHARING_TURN_OFF = "3";

    @Expose
    @Since(1.0)
    @SerializedName("qid")
    public String qid;

    @Expose
    @Since(1.0)
    @SerializedName("longitude")
    public String longitude;

    @Expose
    @Since(1.0)
    @SerializedName("latitude")
    public String latitude;

    @Expose
    @Since(1.0)
    @SerializedName("addr")
    public String address;

    @Expose
    @Since(1.0)
    @SerializedName("time")
    public long time;

    @Expose
    @Since(1.0)
    @SerializedName("stat")
    public String state;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FamilyInfo that = (FamilyInfo) o;
        // Two null qids count as equal, which matches hashCode returning 0 for a null qid.
        return qid != null ? qid.equals(that.qid) : that.qid == null;

    }

    @Override
    public int hashCode() {
        return qid != null ? qid.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "FamilyInfo{" +
                "qid='" + qid + '\'' +
                ", longitude='" + longitude + '\'' +
                ", latitude='" + latitude + '\'' +
                ", address='" + address + '\'' +
                ", time=" + time +
                ", state='" + state + '\'' +
                '}';
    }
}
