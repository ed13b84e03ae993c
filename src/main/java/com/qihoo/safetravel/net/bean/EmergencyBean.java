/*
 * Plain emergency-contact record whose fields map to JSON keys of the same names.
 */
package com.qihoo.safetravel.net.bean;

public class EmergencyBean {
    public String icon;
    public String nick;
    public String phone;
    public String qid;
    public String remark;
}
