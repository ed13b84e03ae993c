package com.ralnevan.mobile.api;

/**
 * 扩展数据类型
 */

public class ExtraDataType {
    /**
     * 获取插件的名称
     */
    public static final int TYPE_GET_PLUGIN_NAME = 0x00;
    /**
     * 获取插件的版本号
     */
    public static final int TYPE_GET_PLUGIN_VERSION = 0x01;
    /**
     * 获取V5的版本号
     */
    public static final int TYPE_GET_MAIN_VERSION = 0x02;
    /**
     * 请求去更新主仓插件
     */
    public static final int TYPE_RECV_V5_UPDATE = 0x03;

}
