/*
 * Reply envelope of code, message and a single UserRemindSetBean payload.
 */
package com.qihoo.safetravel.net.bean;

public class UserRemindSetRequestInfo {

    public int code;
    public UserRemindSetBean data;
    public String msg;
}
