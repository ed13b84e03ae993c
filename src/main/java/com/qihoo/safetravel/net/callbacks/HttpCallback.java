/*
 * Typed request callback. onResponse receives the parsed value, a notice text and a response code.
 * onFailure receives a RequestFailure kind and the exception.
 */
package com.qihoo.safetravel.net.callbacks;

import com.qihoo.safetravel.net.request.RequestFailure;

/**
 * @brief 新的http请求回调方法
 */
public interface HttpCallback<T> {
    public void onResponse(T response, String notifyInfo, int responseCode);

    public void onFailure(RequestFailure errorType, Exception exception);
}
