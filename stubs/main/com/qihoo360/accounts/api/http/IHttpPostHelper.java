package com.qihoo360.accounts.api.http;

import java.util.Map;

/** Stand-in of the sign-in SDK's request (outside code): what the request wrappers post, and where. */
public interface IHttpPostHelper {
    /** The address of the call on host. */
    String getUrl(String host);

    /** The form fields, signed. */
    Map<String, String> getParams();

    /** The Cookie header, or null. */
    String getCookie();
}
