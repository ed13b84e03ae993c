package com.qihoo360.accounts.api;

/** Stand-in of the sign-in SDK's constants (outside code). */
public class CoreConstant {
    /** How RpcResponseInfo reads the value under its key. */
    public enum ResponseDataType {
        RESPONSE_STRING
    }
}
