/*
 * Login payload carrying avatar, icon, nick, phone and two tokens; its toString adds nothing
 * beyond Object's.
 */
package com.qihoo.safetravel.net.bean;

public class UserLoginBean {

    public String avatar;
    public String icon;
    public String nick;
    public String phone;
    public String rytoken;
    public String token;

    @Override
    public String toString() {
        return super.toString();
    }
}
