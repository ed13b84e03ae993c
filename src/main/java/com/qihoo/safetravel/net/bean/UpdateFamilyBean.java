package com.qihoo.safetravel.net.bean;

/**
 * state is a string code, compared as text, not as a number.
 */
public class UpdateFamilyBean {

    public String state;//0（删除 或 不变）1 新增 2客户端主动删除

}
