/*
 * Records why a request failed as one of two constant reasons, which callbacks receive in
 * onFailure.
 */
package com.qihoo.safetravel.net.request;

/**
 * Why a request got no usable reply: the network failed, or the reply could not be read.
 */
public class RequestFailure {
    public static final String NETWORK = "network";
    public static final String BAD_REPLY = "bad_reply";

    public final String what;

    public RequestFailure(String what) {
        this.what = what;
    }
}
