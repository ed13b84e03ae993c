/*
 * Maps an HTTP response to null when its status is exactly 200, otherwise to an HttpException
 * holding the status code, or -1 for a null response.
 */
package com.qihoo.magic.exception;

import org.apache.http.HttpResponse;

public class HttpException extends Exception {
    private static final int HTTP_OK = 200;

    public int statusCode = -1;

    private HttpException(String detailMessage, int statusCode) {
        super(detailMessage);
        this.statusCode = statusCode;
    }

    public static HttpException makeException(HttpResponse response) {
        HttpException exception;
        if (response == null) {
            exception = new HttpException(null, -1);
        } else {
            int statusCode = response.getStatusLine().getStatusCode();
            // Any other code fails, including other 2xx codes such as 204.
            if (statusCode != HTTP_OK) {
                exception = new HttpException(null, statusCode);
            } else {
                exception = null;
            }
        }
        return exception;
    }
}
