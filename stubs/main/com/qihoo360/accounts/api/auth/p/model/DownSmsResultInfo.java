package com.qihoo360.accounts.api.auth.p.model;

/** Stand-in of the sign-in SDK's answer to an SMS code request (outside code). */
public class DownSmsResultInfo extends GeneralInfo {
}
