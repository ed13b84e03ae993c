package com.ralnevan.mobile.api;

/**
 * 用于传递外部接口回调参数
 */

public interface IExtraDataCallback {
    /**
     * 预留外部接口用于传递参数
     *
     * @param params 参数
     * @return 根据具体值选择是否需要
     */
    public Object parse(Object... params);
}
