/*
 * Groups a contact's company, home and current location records with a time and a string type
 * code.
 */
package com.qihoo.safetravel.net.bean;

public class ContactLocationInfo {
    public UserRemindSetBean company;
    public UserRemindSetBean home;
    public UserRemindSetBean location;
    public String time;
    public String type;//0（删除 或 不变）1添加成功 2该电话已存在 3好友个数超出限定（100）

}
