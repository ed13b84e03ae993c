/*
 * Asks the server to send an account-activation email by posting CommonAccount.sendActiveEmail
 * with the trimmed account and a destination URL. request checks the network, then the account,
 * before it builds the RPC. The wrapper's callbacks map errno 0 to onSendActiveEmail and every
 * other outcome to onSendActiveEmailError, with a type code that separates server replies from
 * transport exceptions.
 */
package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.accounts.api.auth.i.ISendActiveEmailListener;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.UserCenterRpc;
import com.qihoo360.accounts.api.auth.p.model.GeneralInfo;
import com.qihoo360.accounts.api.http.HttpRequestException;
import com.qihoo360.accounts.api.http.p.AsyncStringPostRequestWrapper;
import com.qihoo360.accounts.api.util.NetCheckUtil;

/**
 *
 * 发送激活邮件<br/>
 *
 */
@SuppressWarnings({"JavaDoc"})
public class SendActiveEmail {

    private static final String TAG = "ACCOUNT.SendActiveEmail";
    private final Context mContext;
    private final ISendActiveEmailListener mListener;
    private final ClientAuthKey mAuthKey;

    public SendActiveEmail(final Context context, final ClientAuthKey authKey, final ISendActiveEmailListener listener) {
        mContext = context;
        mAuthKey = authKey;
        mListener = listener;
    }

    /**
     * @param qid     用户账号
     * @param destUrl 激活成功之后的回调地址
     */
    public final void request(final String qid, final String destUrl) {
        // A null qid throws NullPointerException here, before the network check or any listener
        // call.
        final String trimmedQid = qid.trim();

        if (!NetCheckUtil.isNetworkAvailable(mContext)) {
            mListener.onSendActiveEmailError(10001, 20100,
                    null);
            return;
        }

        // Blank or whitespace-only accounts are rejected with 10002/20015, since the check runs
        // after trimming.
        if (TextUtils.isEmpty(trimmedQid)) {
            mListener.onSendActiveEmailError(10002,
                    20015, null);
            return;
        }

        // The type parameter is always sent as an empty string, and destUrl is added without any
        // check.
        final UserCenterRpc rpc = new UserCenterRpc(mContext, mAuthKey, "CommonAccount.sendActiveEmail")
                .params("account", trimmedQid)
                .params("type", "")
                .params("destUrl", destUrl);

        AsyncStringPostRequestWrapper wrapper = new AsyncStringPostRequestWrapper(mContext, rpc) {

            @Override
            protected void dataArrival(final String data) {
                GeneralInfo errno = new GeneralInfo();
                // A body that fails to parse and a nonzero errno share this route under type
                // 10000; an empty server message becomes null.
                if (!errno.from(data) || errno.errno != 0) {
                    int eno = errno != null ? errno.errno : 0;
                    String errmsg = errno != null && !TextUtils.isEmpty(errno.errmsg) ? errno.errmsg : null;
                    mListener.onSendActiveEmailError(10000,
                            eno, errmsg);
                } else {
                    mListener.onSendActiveEmail();
                }
            }

            @Override
            public void exceptionCaught(Exception e) {
                // Exceptions other than HttpRequestException report 20107; HttpRequestException
                // supplies its own code.
                int errno = 20107;

                if (e instanceof HttpRequestException) {
                    errno = ((HttpRequestException) e).getErrorCode();
                }

                mListener.onSendActiveEmailError(10001,
                        errno, e.getMessage());
            }

        };

        wrapper.execute();
    }

}
