/*
 * Posts a named user-center RPC with caller parameters and custom cookies, and reports the outcome
 * to the listener fixed at construction. Every request overload ends in the five-argument form
 * that takes a RpcParserListener. The type and dataKey overloads first wrap those two values in a
 * parser that builds a RpcResponseInfo. After a network check, that form copies the maps into a
 * UserCenterRpc and hands it to RpcRequestWrapper. Its dataArrival parses the body, attaches
 * response cookies and headers, and sends errno 0 to onRpcSuccess and anything else to onRpcError;
 * one instance can issue many requests sharing the same context, auth key and listener.
 */
package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.accounts.api.CoreConstant;
import com.qihoo360.accounts.api.auth.i.IQucRpcListener;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.UserCenterRpc;
import com.qihoo360.accounts.api.auth.p.model.RpcResponseInfo;
import com.qihoo360.accounts.api.http.HttpRequestException;
import com.qihoo360.accounts.api.http.IHttpPostHelper;
import com.qihoo360.accounts.api.http.p.AsyncStringPostRequestWrapper;
import com.qihoo360.accounts.api.util.NetCheckUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"JavaDoc"})
public class QucRpc {

    private static final String TAG = "ACCOUNT.QucRpc";
    private final Context mContext;
    private final ClientAuthKey mAuthKey;
    private final IQucRpcListener mListener;

    public QucRpc(final Context context, final ClientAuthKey authKey, final IQucRpcListener listener) {
        mContext = context;
        mAuthKey = authKey;
        mListener = listener;
    }

    public final void request(String method, Map<String, String> params, Map<String, String> cookies) {
        // Null type and dataKey make the generated parser use the default RpcResponseInfo
        // constructor and keep its default key name.
        request(method, params, cookies, null, null, null);
    }

    public final void request(String method, Map<String, String> params, Map<String, String> cookies,
                       CoreConstant.ResponseDataType type) {
        request(method, params, cookies, null, type, null);
    }

    public final void request(String method, Map<String, String> params, Map<String, String> cookies,
                              CoreConstant.ResponseDataType type, final String dataKey) {
        request(method, params, cookies, null, type, dataKey);
    }

    public final void request(String method, Map<String, String> params, Map<String, String> cookies,
                       ArrayList<String> selfHosts, CoreConstant.ResponseDataType type) {
        request(method, params, cookies, selfHosts, type, null);
    }

    public final void request(String method, Map<String, String> params, Map<String, String> cookies,
                              ArrayList<String> selfHosts,CoreConstant.ResponseDataType type,
                              final String dataKey) {
        // The anonymous parser captures type and dataKey, so each request gets its own parsing
        // rules without touching shared state.
        request(method, params, cookies, selfHosts, new RpcParserListener() {
            @Override
            public RpcResponseInfo parser(String response) {
                RpcResponseInfo result;

                if (type == null) {
                    result = new RpcResponseInfo();
                } else {
                    result = new RpcResponseInfo(type);
                }

                if (!TextUtils.isEmpty(dataKey)) {
                    result.setReponseInfoKeyName(dataKey);
                }


                // The boolean that from returns is not checked here, so this parser always hands
                // back an object and routing depends on the errno it holds; the null-parser path
                // in dataArrival instead turns a failed parse into null.
                result.from(response);
                return result;
            }
        });
    }

    public final void request(String method, Map<String, String> params, Map<String, String> cookies,
                       ArrayList<String> selfHosts, RpcParserListener listener) {
        // Without a network the listener gets 10001/20100 at once, and no RPC object or wrapper is
        // created.
        if (!NetCheckUtil.isNetworkAvailable(mContext)) {
            mListener.onRpcError(10001,
                    20100, "\u7f51\u7edc\u5f02\u5e38\uff0c\u8fde\u63a5\u670d\u52a1\u5668\u65f6\u51fa\u9519", null);
            return;
        }

        UserCenterRpc rpc = new UserCenterRpc(mContext, mAuthKey, method);
        // Null params or cookies maps are skipped; each entry is added one at a time in the map's
        // iteration order.
        if(params != null) {
            for(Map.Entry<String, String> i : params.entrySet()) {
                rpc.params(i.getKey(), i.getValue());
            }
        }

        if(cookies != null) {
            for(Map.Entry<String, String> i : cookies.entrySet()) {
                rpc.customCookie(i.getKey(), i.getValue());
            }
        }

        RpcRequestWrapper wrapper = new RpcRequestWrapper(mContext, rpc, selfHosts, listener);
        wrapper.execute();
    }

    // An inner class, so its callbacks reach the enclosing instance's mListener.
    class RpcRequestWrapper extends AsyncStringPostRequestWrapper {

        private RpcParserListener mRpcParser;

        private RpcRequestWrapper(Context context, IHttpPostHelper rpc, List<String> selfHosts,
                                 RpcParserListener rpcParserListener) {
            super(context, rpc, selfHosts);
            mRpcParser = rpcParserListener;
        }

        @Override
        protected void dataArrival(final String data) {
            RpcResponseInfo rpcResponse;

            if (mRpcParser != null) {
                rpcResponse = mRpcParser.parser(data);
            } else {
                rpcResponse = new RpcResponseInfo();

                if (!rpcResponse.from(data)) {
                    rpcResponse = null;
                }
            }

            // Cookies and headers are attached before dispatch, so both the success and the
            // server-error callbacks see them.
            if (rpcResponse != null) {
                rpcResponse.setCookies(getCookie());
                rpcResponse.setHeaders(getResponseHeaders());
            }

            if (rpcResponse != null && 0 == rpcResponse.errno) {
                mListener.onRpcSuccess(rpcResponse);
            } else {
                // With no response object, errno 0 and an empty message are reported under type
                // 10000, so errno 0 inside onRpcError marks a body that produced no response
                // object.
                int errno = rpcResponse != null ? rpcResponse.errno : 0;
                String errmsg = rpcResponse != null ? rpcResponse.errmsg : "";
                mListener.onRpcError(10000, errno, errmsg, rpcResponse);
            }
        }

        @Override
        public void exceptionCaught(Exception e) {
            // Exceptions other than HttpRequestException fall back to errno 20107, and the
            // exception message is passed on unchanged.
            int errno = 20107;
            if (e instanceof HttpRequestException) {
                errno = ((HttpRequestException) e).getErrorCode();
            }
            mListener.onRpcError(10001, errno, e.getMessage(), null);
        }
    }

    public interface RpcParserListener {
        RpcResponseInfo parser(String response);
    }
}
