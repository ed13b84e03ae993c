/*
 * One reminder setting for a place: an integer type, a state, string coordinates, an address, a
 * range, a duration, and an array of reminder codes. The inline note marks code 0 as home and code
 * 3 as company.
 */
package com.qihoo.safetravel.net.bean;

import java.util.Arrays;

public class UserRemindSetBean {

    public int type;
    public String stat;
    public String longitude;// 经度
    public String latitude;//  纬度
    public String addr;
    public String range;
    public String duration;  // 持续时间
    public String[] reminder; // 0：家； 3：公司
    
    @Override
    public String toString() {
       // Arrays.toString prints the reminder codes and yields "null" for a missing array instead
       // of throwing.
       return "UserRemindSetBean{" +
                "type='" + type + '\'' +
                ", stat='" + stat + '\'' +
                ", longitude='" + longitude + '\'' +
                ", latitude='" + latitude + '\'' +
                ", addr='" + addr + '\'' +
                ", range='" + range + '\'' +
                ", duration='" + duration + '\'' +
                ", reminder=" + (Arrays.toString(reminder)) +
                '}';
    }
}
