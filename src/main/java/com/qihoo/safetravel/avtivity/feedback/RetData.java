/*
 * Plain holder with public fields and no logic.
 */
package com.qihoo.safetravel.avtivity.feedback;

/**
 * The feedback server's answer: errno 0 is success, errmsg is shown to the user.
 */
public class RetData {
    public int errno;
    public String errmsg;
}
