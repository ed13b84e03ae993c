/*
 * Generic one-method callback that passes a single value of type T.
 */
package com.qihoo.safetravel.net.callbacks;

/**
 * @brief 层次更高的一种接口模型，不是直接提供给层次底的方法使用的
 */
public interface VolleyRequestCallback<T> {
    public void call(T data);
}
