/*
 * Names the query keys of a feedback message; the header comment shows the order in which they are
 * joined with '&'.
 */
package com.qihoo.magic.consts;

/**
 *  消息反馈的消息结构:
 *
 * unix_time=...
 * &sign=...
 * &content=...
 * &errmsg=&channel_id=...&tag=...&errno=...
 */
public interface FeedbackConsts  {
    String KEY_CURRENT_TIME = "unix_time";
    String KEY_SIGN = "sign";
    String KEY_CONTENT = "content";
    String KEY_ERROR_MSG = "errmsg";
    String KEY_CHANNEL_ID = "channel_id";
    String KEY_TAG = "tag";

    String KEY_ERROR_CODE = "errno";
}
