/*
 * Reply payload whose integer state gives the outcome of adding a family member.
 */
package com.qihoo.safetravel.net.bean;

/**
 * 添加亲人返回的状态
 */
public class UserState {

    public int state;//0:已经是亲人1：向其发送消息可以添加为亲人2：用户不存在
}
