/*
 * Changes an account password through "CommonAccount.modifyAccountPwd", sending the old and new
 * passwords as MD5 hashes. Every outcome, including the early validation failures, is posted as a
 * Message to LocalHandler on the Looper given to the constructor. IModifyPwdListener callbacks
 * therefore always run on that looper's thread, after request has returned. A failure carries its
 * two codes in arg1 and arg2 and an optional message in obj. A success carries the response
 * cookies in obj, from which the handler reads the qid and server token.
 */
package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.accounts.api.auth.i.IModifyPwdListener;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.UserCenterRpc;
import com.qihoo360.accounts.api.auth.p.model.GeneralInfo;
import com.qihoo360.accounts.api.http.HttpRequestException;
import com.qihoo360.accounts.api.http.p.AsyncStringPostRequestWrapper;
import com.qihoo360.accounts.api.util.NetCheckUtil;
import com.qihoo.safetravel.encrypt.MD5Util;

import java.util.Map;

/**
 * 更改密码接口
 *
 */
@Deprecated
public class ModifyPwd {

    private final static String TAG = "ACCOUNT.ModifyPwd";

    /**
     * The what value of a success message; its obj is the cookie map.
     */
    private final static int MSG_REQUEST_SUCCESS = 0;

    /**
     * The what value of a failure message: arg1 and arg2 hold the error codes and obj holds an
     * optional String.
     */
    private final static int MSG_REQUEST_FAIL = 1;

    private final Context mContext;

    private final ClientAuthKey mAuthKey;

    private final IModifyPwdListener mListener;

    private final LocalHandler mHandler;

    public ModifyPwd(Context context, ClientAuthKey authKey, Looper looper, IModifyPwdListener listener) {
        mContext = context;
        mAuthKey = authKey;

        mHandler = new LocalHandler(looper);

        mListener = listener;
    }
    
    /**
     * @param account 用户account
     * @param oldPwd 用户原始密码（明文）在内部会进行MD5加密
     * @param newPwd 用户新密码（明文）在内部会进行MD5加密
     */
    public final void request(final String account, final String oldPwd, final String newPwd) {
        final String account_ = account.trim();
        if(!NetCheckUtil.isNetworkAvailable(mContext)){
            // Even this early check is queued to the handler, so the listener hears about it only
            // after the looper processes the message.
            mHandler.obtainMessage(MSG_REQUEST_FAIL, 10001, 20100).sendToTarget();
        }else if (TextUtils.isEmpty(account_) || TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
            mHandler.obtainMessage(MSG_REQUEST_FAIL, 10002, 20015).sendToTarget();
        } else {
            final UserCenterRpc rpc = new UserCenterRpc(mContext, mAuthKey, "CommonAccount.modifyAccountPwd");
            // All three values go through the same MD5 helper used for login and registration.
            rpc.params("account", account_).params("oldpwd", MD5Util.getMD5(oldPwd)).params("newpwd",
                    MD5Util.getMD5(newPwd));

            final AsyncStringPostRequestWrapper requestAgent = new AsyncStringPostRequestWrapper(mContext,
                    rpc) {

                @Override
                protected void dataArrival(final String data) {

                    final GeneralInfo errInfo = new GeneralInfo();
                    if (!errInfo.from(data) || errInfo.errno != 0) {
                        final int errnoErr = (errInfo != null) ? errInfo.errno : 0;
                        final String errmsg = (errInfo != null && !TextUtils.isEmpty(errInfo.errmsg)) ? errInfo.errmsg
                                : null;
                        mHandler.obtainMessage(MSG_REQUEST_FAIL, 10000, errnoErr, errmsg)
                                .sendToTarget();
                    } else {
                        // Hands the wrapper's cookies to the handler unchanged; the handler picks
                        // out the "Q" and "T" entries.
                        final Map<String, String> cookies = getCookie();
                        mHandler.obtainMessage(MSG_REQUEST_SUCCESS, cookies).sendToTarget();
                    }

                }

                @Override
                public void exceptionCaught(final Exception e) {
                    // Transport failures report 20107 unless the exception is an
                    // HttpRequestException carrying its own code.
                    int errorcode = 20107; // 默认错误码
                    if (e instanceof HttpRequestException) {
                        errorcode = ((HttpRequestException) e).getErrorCode();
                    }
                    mHandler.obtainMessage(MSG_REQUEST_FAIL, 10001, errorcode, e.getMessage())
                            .sendToTarget();
                }
            };
            requestAgent.execute(); // 发送请求
        }
    }

    /**
     * Runs on the looper supplied to the constructor, which moves listener calls off whichever
     * thread produced the result.
     */
    private class LocalHandler extends Handler {
        LocalHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case MSG_REQUEST_SUCCESS:
                @SuppressWarnings("unchecked")
                final Map<String, String> qtMap = ((Map<String, String>) msg.obj);
                // A missing map or key yields null, which is passed to the listener as it is.
                final String qid = (qtMap != null && qtMap.containsKey("Q")) ? qtMap.get("Q") : null;
                final String serverToken = (qtMap != null && qtMap.containsKey("T")) ? qtMap.get("T") : null;
                mListener.onModifyPwdSuccess(qid, serverToken);
                break;
            case MSG_REQUEST_FAIL:
                String errmsg = null;
                // Validation failures carry no obj, so their message arrives as null.
                if (msg.obj != null && msg.obj instanceof String) {
                    errmsg = (String) msg.obj;
                }
                mListener.onModifyPwdError(msg.arg1, msg.arg2, errmsg);
                break;
            }
            super.handleMessage(msg);
        }
    }

}
