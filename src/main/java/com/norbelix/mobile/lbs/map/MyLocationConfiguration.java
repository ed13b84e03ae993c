/*
 * Settings for the my-location layer: display mode, whether direction is shown, and an optional
 * custom icon, all held in final fields set once by a constructor. The one-argument constructor
 * turns direction on and leaves customMarker null.
 */
package com.norbelix.mobile.lbs.map;

/**
 * 配置我的位置功能
 *
 */
public class MyLocationConfiguration {

    /** 定位图层显示方式 */
    public enum LocationMode {
        /** 普通态 */
        NORMAL,
        /** 罗盘态,罗盘方向随传入方向 ,位置永远居中 */
        COMPASS,
        /** 跟随态，不随方向旋转 ,位置在每帧刷新时都跟随位置移动*/
        FOLLOWING
    }

    public final LocationMode locationMode;
    public final boolean enableDirection;
    /**
     * Null means no custom icon was given; the one-argument constructor always leaves it null.
     */
    public final BitmapDescriptor customMarker;
    
    /**
     * 构造函数
     * @param locationMode 定位图层显示方式
     * @param enableDirection 是否允许显示方向信息
     * @param customMarker 用户自定义定位图标
     */
    public MyLocationConfiguration(LocationMode locationMode, boolean enableDirection, BitmapDescriptor customMarker) {
        this.locationMode = locationMode;
        this.enableDirection = enableDirection;
        this.customMarker = customMarker;
    }

    public MyLocationConfiguration(LocationMode locationMode) {
        this.locationMode = locationMode;
        this.enableDirection = true;
        this.customMarker = null;
    }
}
