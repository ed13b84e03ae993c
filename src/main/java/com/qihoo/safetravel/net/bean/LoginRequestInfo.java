/*
 * Reply envelope of code, message and a UserLoginBean payload returned by login.
 */
package com.qihoo.safetravel.net.bean;

public class LoginRequestInfo {

    public int code;
    public UserLoginBean data;
    public String msg;
}
