/*
 * Envelope of code, message and a UserState payload returned when adding a family member.
 */
package com.qihoo.safetravel.net.bean;

public class AddFamilyRequest {

    public int code;
    public UserState data;
    public String msg;
}
