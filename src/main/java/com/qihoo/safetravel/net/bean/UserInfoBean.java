/*
 * Local user profile with a numeric uid, phone, avatar, token, nickname and a login-region flag.
 */
package com.qihoo.safetravel.net.bean;

public class UserInfoBean {

    public Long uid;
    public String phonenum;
    public String avataryurl;
    public String token;
    public String nickname;
    public String other;
    public boolean logintype;//是否(中国大陆）登陆
}
