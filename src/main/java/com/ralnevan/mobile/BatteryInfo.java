/*
 * Holds one battery sample: usage times, packet and byte counts, alarm figures and power
 * estimates, along with the id and record time from the base class. toJson and toContentValues
 * both write the same 28 short keys, and parserJson reads them back. Those keys are also the
 * column names BatteryStorage reads, so renaming one key means changing all four places together.
 */
package com.ralnevan.mobile;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

class BatteryInfo extends BaseInfo {

    public long sampleTime;

    public double userPower;

    public long cpuTime;
    public long gpsTime;
    public long wifiTime;
    public long cpuFgTime;
    public long wakeLockTime;
    public long cameraTime;
    public long flashlightTime;

    public double mobileRxPackets;
    public double mobileTxPackets;

    public long mobileAlarms;
    public int mobileAlarmCount;
    public double mobileSpp;

    public double wifiTxPackets;
    public double wifiRxPackets;
    public double mobileRxBytes;
    public double mobileTxBytes;
    public long wifiRxBytes;
    public long wifiTxBytes;
    public double batteryPercent;

    private final String infoName = "BatteryInfo";

    /**
     * An id of -1, as set by the no-argument constructor, marks a sample that has no stored row
     * yet.
     */
    public BatteryInfo(int id) {
        this.id = id;
    }

    public BatteryInfo() {
        this(-1);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Keys follow one scheme: _t for times, _p for power, _pk for packets and _b for bytes. s
        // means transmit and r means receive; for example wifiTxPackets goes to "wifi_s_pk" and
        // mobileRxBytes to "mob_r_b". The base JSON comes first, so these keys are added to it.
        JSONObject o = super.toJson()
                .put("u_p", userPower)
                .put("percent", batteryPercent)
                .put("cpu_t", cpuTime)
                .put("gps_t", gpsTime)
                .put("wifi_t", wifiTime)
                .put("cpu_f_t", cpuFgTime)
                .put("wl_t", wakeLockTime)
                .put("cm_t", cameraTime)
                .put("fl_t", flashlightTime)
                .put("mob_a", mobileAlarms)
                .put("mob_a_c", mobileAlarmCount)
                .put("mob_spp", mobileSpp)
                .put("wifi_s_pk", wifiTxPackets)
                .put("wifi_r_pk", wifiRxPackets)
                .put("wifi_r_b", wifiRxBytes)
                .put("wifi_s_b", wifiTxBytes)
                .put("mob_r_pk", mobileRxPackets)
                .put("mob_s_pk", mobileTxPackets)
                .put("mob_r_b", mobileRxBytes)
                .put("mob_s_b", mobileTxBytes)
                .put("wifi_p", wifiPower)
                .put("cpu_p", cpuPower)
                .put("wl_p", wakeLockPower)
                .put("mob_r_p", mobileRxPower)
                .put("gps_p", gpsPower)
                .put("ss_p", screenPower)
                .put("cm_p", cameraPower)
                .put("fl_p", flashlightPower);

        return o;
    }

    /**
     * These power fields come after toJson in the source but are still written by toJson,
     * parserJson and toContentValues.
     */
    public double wifiPower;
    public double cpuPower;
    public double wakeLockPower;
    public double mobileRxPower;
    public double gpsPower;
    public double screenPower;
    public double cameraPower;
    public double flashlightPower;

    @Override
    public void parserJsonStr(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        parserJson(jsonObject);
    }

    /**
     * All 28 keys are required. A missing or non-numeric key throws JSONException, leaving the
     * fields read before it already assigned and the rest unchanged. Id and record time are not
     * read.
     */
    @Override
    public void parserJson(JSONObject jsonObject) throws JSONException {
        userPower = jsonObject.getDouble("u_p");
        batteryPercent = jsonObject.getDouble("percent");
        cpuTime = jsonObject.getLong("cpu_t");
        gpsTime = jsonObject.getLong("gps_t");
        wifiTime = jsonObject.getLong("wifi_t");
        cpuFgTime = jsonObject.getLong("cpu_f_t");
        wakeLockTime = jsonObject.getLong("wl_t");
        cameraTime = jsonObject.getLong("cm_t");
        flashlightTime = jsonObject.getLong("fl_t");
        mobileRxPackets = jsonObject.getLong("mob_r_pk");
        mobileTxPackets = jsonObject.getLong("mob_s_pk");
        mobileAlarms = jsonObject.getLong("mob_a");
        mobileAlarmCount = jsonObject.getInt("mob_a_c");
        mobileSpp = jsonObject.getDouble("mob_spp");
        wifiTxPackets = jsonObject.getLong("wifi_s_pk");
        wifiRxPackets = jsonObject.getLong("wifi_r_pk");
        mobileRxBytes = jsonObject.getLong("mob_r_b");
        mobileTxBytes = jsonObject.getLong("mob_s_b");
        wifiRxBytes = jsonObject.getLong("wifi_r_b");
        wifiTxBytes = jsonObject.getLong("wifi_s_b");
        wifiPower = jsonObject.getDouble("wifi_p");
        cpuPower = jsonObject.getDouble("cpu_p");
        wakeLockPower = jsonObject.getDouble("wl_p");
        mobileRxPower = jsonObject.getDouble("mob_r_p");
        gpsPower = jsonObject.getDouble("gps_p");
        screenPower = jsonObject.getDouble("ss_p");
        cameraPower = jsonObject.getDouble("cm_p");
        flashlightPower = jsonObject.getDouble("fl_p");
    }

    @Override
    public ContentValues toContentValues() {
        // Only the sample fields go in. The id and "tr" columns are not set here.
        ContentValues values = new ContentValues();
        values.put("cpu_t", cpuTime);
        values.put("u_p", userPower);
        values.put("percent", batteryPercent);
        values.put("cpu_t", cpuTime);
        values.put("gps_t", gpsTime);
        values.put("wifi_t", wifiTime);
        values.put("cpu_f_t", cpuFgTime);
        values.put("wl_t", wakeLockTime);
        values.put("cm_t", cameraTime);
        values.put("fl_t", flashlightTime);
        values.put("mob_a", mobileAlarms);
        values.put("mob_a_c", mobileAlarmCount);
        values.put("mob_spp", mobileSpp);
        values.put("wifi_s_pk", wifiTxPackets);
        values.put("wifi_r_pk", wifiRxPackets);
        values.put("wifi_r_b", wifiRxBytes);
        values.put("wifi_s_b", wifiTxBytes);
        values.put("mob_r_pk", mobileRxPackets);
        values.put("mob_s_pk", mobileTxPackets);
        values.put("mob_r_b", mobileRxBytes);
        values.put("mob_s_b", mobileTxBytes);
        values.put("wifi_p", wifiPower);
        values.put("cpu_p", cpuPower);
        values.put("wl_p", wakeLockPower);
        values.put("mob_r_p", mobileRxPower);
        values.put("gps_p", gpsPower);
        values.put("ss_p", screenPower);
        values.put("cm_p", cameraPower);
        values.put("fl_p", flashlightPower);
        return values;
    }

}
