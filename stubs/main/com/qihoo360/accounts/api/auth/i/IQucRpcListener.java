package com.qihoo360.accounts.api.auth.i;

import com.qihoo360.accounts.api.auth.p.model.RpcResponseInfo;

/** Stand-in of the sign-in SDK's listener of a user centre call by method name (outside code). */
public interface IQucRpcListener {
    void onRpcSuccess(RpcResponseInfo response);

    void onRpcError(int errorType, int errorCode, String errorMessage, RpcResponseInfo response);
}
