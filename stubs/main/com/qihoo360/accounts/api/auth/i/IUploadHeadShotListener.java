package com.qihoo360.accounts.api.auth.i;

/** Stand-in of the sign-in SDK's head shot upload listener (outside code). */
public interface IUploadHeadShotListener {
    void onUploadSuccess(String headShotUrl, String q, String t);

    void onUploadError(int errorType, int errorCode, String errorMessage);
}
