/*
 * Outcome categories a request result can carry, stored in VolleyResponse.status.
 */
package com.qihoo.safetravel.net.callbacks;

/**
 * @brief http请求的状态码
 */
public enum NetStatus {
    NetworkSuccess, NetworkError, RESPONSE_CODE_200, RESPONSE_CODE_NOT_200, EXCEPTION;
}
