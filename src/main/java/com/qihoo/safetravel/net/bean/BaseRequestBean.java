/*
 * Generic reply envelope whose data is held as a plain string, not a typed object.
 */
package com.qihoo.safetravel.net.bean;

/**
 * 点线面延服返回的基础数据
 */
public class BaseRequestBean {
    public int code;
    public String data;
    public String msg;

}
