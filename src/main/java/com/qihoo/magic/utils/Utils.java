/*
 * Builds the signed form fields for a feedback post and hands them, with the files, to
 * NetUtils.postFileToUrl, which does the upload and returns its result.
 */
package com.qihoo.magic.utils;

import android.content.Context;

import com.qihoo.magic.channel.ChannelReaderV3;
import com.qihoo.magic.consts.FeedbackConsts;
import com.qihoo.safetravel.avtivity.feedback.RetData;
import com.qihoo.safetravel.encrypt.MD5Util;

import java.io.File;
import java.util.HashMap;

public class Utils {
    private static final String FEEDBACK_URL = "http://feedback.example/feedback/upload";
    private static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

    /**
     * Posts one feedback to the feedback server: the FeedbackConsts fields (sign = MD5 of
     * unix_time, content and the key), the contact type and contact (left out when null), the
     * images and, with upLoadLog, the zipped logs. Returns the server's errno/errmsg.
     */
    public static RetData newfeedback(Context context, String typeId, String contact, String tag, String content,
                                      HashMap<String, File> logFiles, HashMap<String, File> images, boolean upLoadLog) {
        HashMap<String, String> params = new HashMap<>();
        // Seconds since the epoch, as text; the same string goes into both the time field and the
        // sign.
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        params.put(FeedbackConsts.KEY_CURRENT_TIME, time);
        params.put(FeedbackConsts.KEY_CONTENT, content);
        params.put(FeedbackConsts.KEY_CHANNEL_ID, String.valueOf(ChannelReaderV3.readCID(context)));
        params.put(FeedbackConsts.KEY_TAG, tag);
        // The sign is built as time, then content, then key; a null content enters the sign as
        // "null".
        params.put(FeedbackConsts.KEY_SIGN, MD5Util.getMD5(time + content + FEEDBACK_KEY));
        // Optional fields are left out when null, not sent empty.
        if (typeId != null) {
            params.put("type_id", typeId);
        }
        if (contact != null) {
            params.put("contact", contact);
        }
        return NetUtils.postFileToUrl(context, FEEDBACK_URL, params, logFiles, images, upLoadLog);
    }
}
