package com.qihoo360.accounts.api.http;

/** Stand-in of the sign-in SDK's HTTP error (outside code): the user centre answered with a non-200 status. */
public class HttpRequestException extends Exception {
    private final int mErrorCode;

    public HttpRequestException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
