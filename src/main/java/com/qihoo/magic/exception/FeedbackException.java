/*
 * Turns a feedback HTTP response into an exception, or null on success. The HTTP status is checked
 * first through HttpException. Only a 200 response has its body read as JSON, where a nonzero
 * "errno" becomes a FeedbackException carrying that code and "errmsg".
 */
package com.qihoo.magic.exception;

import android.util.Log;

import com.qihoo.magic.consts.FeedbackConsts;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackException extends Exception implements FeedbackConsts {
    private static final boolean DEBUG_LOG = true;
    private static final String TAG = FeedbackException.class.getSimpleName();

    /**
     * The errno from the body, or -1 when the body was unreadable, was not JSON or had no errno.
     */
    public int errCode = -1;

    private FeedbackException(int errCode, String detailMessage) {
        super(detailMessage);
        this.errCode = errCode;
    }

    public static Exception makeException(HttpResponse response) {
        Exception exception = HttpException.makeException(response);
        if (exception == null) {
            if (response == null) {
                exception = new FeedbackException(-1, null);
            } else {
                try {
                    // Reads the whole entity, consuming its stream, and decodes it with the
                    // platform default charset.
                    byte[] dataBlock = EntityUtils.toByteArray(response.getEntity());

                    JSONObject jsonObject = new JSONObject(new String(dataBlock));
                    int errCode = jsonObject.optInt("errno", -1);
                    String errMsg = jsonObject.optString("errmsg");
                    if (DEBUG_LOG) {
                        Log.d(TAG, errCode + jsonObject.toString());
                    }
                    // {"errno":0} gives null, meaning success; {"errno":3,"errmsg":"x"} gives
                    // errCode 3 with message x; a body without errno gives -1.
                    if (errCode != 0) {
                        exception = new FeedbackException(errCode, errMsg);
                    } else {
                        exception = null;
                    }
                } catch (IOException ignored) {
                    exception = new FeedbackException(-1, null);
                } catch (JSONException ignored) {
                    exception = new FeedbackException(-1, null);
                }
            }
        }
        return exception;
    }
}
