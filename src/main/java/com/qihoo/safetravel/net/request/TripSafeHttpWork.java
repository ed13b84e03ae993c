/*
 * Sends app API POSTs through VolleyRequest.post and turns each reply into one HttpCallback call.
 * The encrypted and plain methods differ only in the flag they give Reply. That flag decides
 * whether the bean is read from the reply's data field (decrypted when it is a string) or from the
 * whole reply body. Overloads without a header pass null.
 */
package com.qihoo.safetravel.net.request;

import com.qihoo.safetravel.encrypt.AesCBC;
import com.qihoo.safetravel.net.GsonUtils;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.callbacks.NetStatus;
import com.qihoo.safetravel.net.callbacks.VolleyRequestCallback;
import com.qihoo.safetravel.net.callbacks.VolleyResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * App API calls over VolleyRequest.post. The reply is {code, msg, data}: a network error goes to
 * onFailure; otherwise the bean (null without a class or data) goes to onResponse with msg and
 * code. A null callback drops the result.
 */
public class TripSafeHttpWork {

    /** data is sent AES-encrypted; the reply's data, encrypted too, is parsed into clazz. */
    public static <T> void doRequestInPost(VolleyRequest request, String url, Map<String, Object> params,
                                           HttpCallback<T> callback, Class<?> clazz) {
        doRequestInPost(request, url, params, callback, clazz, null);
    }

    public static <T> void doRequestInPost(VolleyRequest request, String url, Map<String, Object> params,
                                           HttpCallback<T> callback, Class<?> clazz, Map<String, String> header) {
        request.post(url, params, url, new Reply<T>(callback, clazz, true), header);
    }

    /** data is sent as plain fields (params carry needSec=false); the whole reply is parsed into clazz. */
    public static <T> void doRequestInPostUnEncrypt(VolleyRequest request, String url, Map<String, Object> params,
                                                    HttpCallback<T> callback, Class<?> clazz) {
        doRequestInPostUnEncrypt(request, url, params, callback, clazz, null);
    }

    public static <T> void doRequestInPostUnEncrypt(VolleyRequest request, String url, Map<String, Object> params,
                                                    HttpCallback<T> callback, Class<?> clazz, Map<String, String> header) {
        request.post(url, params, url, new Reply<T>(callback, clazz, false), header);
    }

    /**
     * Adapts a VolleyResponse to the HttpCallback, calling exactly one of onFailure and onResponse
     * when a callback is set.
     */
    private static class Reply<T> implements VolleyRequestCallback<VolleyResponse> {
        private final HttpCallback<T> callback;
        private final Class<?> clazz;
        private final boolean encrypted;

        Reply(HttpCallback<T> callback, Class<?> clazz, boolean encrypted) {
            this.callback = callback;
            this.clazz = clazz;
            this.encrypted = encrypted;
        }

        @Override
        public void call(VolleyResponse response) {
            // With no callback, nothing is parsed at all.
            if (callback == null) {
                return;
            }
            if (response.status != NetStatus.NetworkSuccess) {
                // The response message becomes the exception's message.
                callback.onFailure(new RequestFailure(RequestFailure.NETWORK), new Exception(response.message));
                return;
            }
            JSONObject reply;
            try {
                // Even the plain form needs the body to be a JSON object, since msg and code are
                // read from it; otherwise the callback gets BAD_REPLY.
                reply = new JSONObject(response.getText());
            } catch (JSONException e) {
                callback.onFailure(new RequestFailure(RequestFailure.BAD_REPLY), e);
                return;
            }
            T bean = null;
            if (!encrypted) {
                // Plain replies parse the whole body, not only data, into clazz.
                bean = GsonUtils.getFromStr(clazz, response.getText());
            } else if (reply.opt("data") instanceof String) {
                // String data is the encrypted form: it is decrypted first, then parsed.
                bean = GsonUtils.getFromStr(clazz, AesCBC.decrypt(reply.optString("data")));
            } else if (reply.opt("data") != null && reply.opt("data") != JSONObject.NULL) {
                // Object or array data is parsed from its JSON text without decryption; absent or
                // JSON null data leaves the bean null.
                bean = GsonUtils.getFromStr(clazz, reply.opt("data").toString());
            }
            // A missing code gives -1 and a missing msg gives null; for
            // {"code":0,"msg":"ok","data":...} the callback gets code 0.
            callback.onResponse(bean, reply.optString("msg", null), reply.optInt("code", -1));
        }
    }
}
