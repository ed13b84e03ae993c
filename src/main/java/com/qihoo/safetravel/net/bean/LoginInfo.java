/*
 * Holds the id, phone and token of a signed-in user; toString prints all three, including the
 * token.
 */
package com.qihoo.safetravel.net.bean;

public class LoginInfo {

    public String qid;
    public String phone;
    public String token;

    @Override
    public String toString() {
        return "LoginInfo{" +
                "qid='" + qid + '\'' +
                "phone='" + phone + '\'' +
                ", token='" + token + '\'' +
                '}';
    }
}
