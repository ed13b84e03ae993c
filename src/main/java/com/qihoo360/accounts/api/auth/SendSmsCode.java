/*
 * Requests an SMS verification code for an account, optionally carrying a captcha answer pair and
 * a delivery mode. Instances come from the deprecated constructors or from Builder. Builder
 * defaults the method to CommonAccount.sendSmsCodeNew, the condition to "0" and the auth key to
 * ClientAuthKey.getInstance(); the deprecated constructors never set mSmsScene. All send overloads
 * end in the four-argument send, which validates locally, builds the RPC and maps the reply: errno
 * 0 to success, 5010 to needing a captcha, 5011 to a wrong captcha, and anything else to
 * onSmsCodeError. Every callback is guarded against a null listener, so an instance without one
 * sends silently.
 */
package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.accounts.api.auth.i.ISendSmsCodeListener;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.UserCenterRpc;
import com.qihoo360.accounts.api.auth.p.model.DownSmsResultInfo;
import com.qihoo360.accounts.api.http.HttpRequestException;
import com.qihoo360.accounts.api.http.p.AsyncStringPostRequestWrapper;
import com.qihoo360.accounts.api.util.NetCheckUtil;

/**
 * 下发短信验证码<br/>
 *
 */
@SuppressWarnings({"JavaDoc"})
public class SendSmsCode {
    // global context
    private Context mContext;

    // listener
    private ISendSmsCodeListener mListener;

    // qc auth key
    private ClientAuthKey mAuthKey;

    // sms 请求方式，默认 CommonAccount.sendSmsCodeNew
    private String mMethod;

    // current condition
    private String mCondition;

    // sms下发场景
    private String mSmsScene;

    /**
     * @param context  Context
     * @param authKey  客户端身份识别
     * @param condition 当前条件
     * @param listener Listener
     */
    @Deprecated
    public SendSmsCode(final Context context, final ClientAuthKey authKey,
                       final String condition, final ISendSmsCodeListener listener) {
        // Keeps the caller's condition but fixes the method to the default sendSmsCodeNew.
        this(context, authKey, condition, "CommonAccount.sendSmsCodeNew", listener);
    }

    @Deprecated
    public SendSmsCode(Context context, ClientAuthKey authKey, String condition, String method, ISendSmsCodeListener listener) {
        mContext = context;
        mAuthKey = authKey;
        mCondition = condition;
        mMethod = method;
        mListener = listener;
    }

    public static final class Builder {
        private Context mContext;
        private ClientAuthKey mAuthKey;
        private String mMethod;
        private String mCondition;
        /**
         * Left null unless smsScene is called; null or empty omits the sms_scene parameter.
         */
        private String mSmsScene;
        private ISendSmsCodeListener mListener;

        public Builder(final Context context) {
            mContext = context;
            // The auth key falls back to the shared ClientAuthKey instance unless clientAuthKey
            // overrides it.
            mAuthKey = ClientAuthKey.getInstance();
            mMethod = "CommonAccount.sendSmsCodeNew";
            mCondition = "0";
        }

        public Builder clientAuthKey(ClientAuthKey authKey) {
            mAuthKey = authKey;
            return this;
        }

        public Builder method(String method) {
            mMethod = method;
            return this;
        }

        public Builder condition(String condition) {
            mCondition = condition;
            return this;
        }

        public Builder smsScene(String smsScene) {
            mSmsScene = smsScene;
            return this;
        }

        public Builder listener(ISendSmsCodeListener listener) {
            mListener = listener;
            return this;
        }



        /**
         * Copies the builder's current values, so later builder changes do not affect an instance
         * already built.
         */
        public SendSmsCode build() {
            return new SendSmsCode(this);
        }
    }

    private SendSmsCode(Builder builder) {
        mContext = builder.mContext;
        mAuthKey = builder.mAuthKey;
        mMethod = builder.mMethod;
        mCondition = builder.mCondition;
        mSmsScene = builder.mSmsScene;
        mListener = builder.mListener;
    }

    /**
     * 用户输入账号后，客户端直接向服务器端获取短信验证码
     *
     * @param account 账号
     */
    public void send(final String account) {
        // Sends with no captcha pair and no delivery mode.
        send(account, null, null);
    }

    /**
     * 当需要输入图形验证码时，将图形验证码和图形验证码标识一起提交到服务器端
     *
     * @param account  账号
     * @param sc       图形验证随机码
     * @param uc       图形验证码标识
     */
    public void send(final String account, final String sc, final String uc) {
        // Passes a null vt, so no vt parameter is sent.
        send(account, sc, uc, null);
    }

    /**
     * 用户输入账号后，客户端直接向服务器端获取短信验证码
     *
     * @param account 账号
     * @param vt      短信发送方式
     */
    public void send(final String account, final String vt) {
        send(account, null, null, vt);
    }

    /**
     * 下发短信验证码
     *
     * @param account  账号
     * @param sc       图形验证随机码
     * @param uc       图形验证码标识
     * @param vt       短信发送方式
     */
    public void send(final String account, final String sc, final String uc, final String vt) {
        //check the network
        if (!NetCheckUtil.isNetworkAvailable(mContext)) {
            // A missing network is reported here with type 10002, the same type used for the local
            // validation failures below.
            if (mListener != null) {
                mListener.onSmsCodeError(10002, 20100, null);
            }

            return;
        }

        // check the account
        if (TextUtils.isEmpty(account)) {
            if (mListener != null) {
                mListener.onSmsCodeError(10002, 20015, null);
            }

            return;
        }

        // check the condition
        if (TextUtils.isEmpty(sc) && !TextUtils.isEmpty(uc)) {
            if (mListener != null) {
                mListener.onSmsCodeError(10002, 20016, null);
            }

            return;
        }

        // Trimming happens only after validation, and only the trimmed value is sent.
        final String trimmedAccount = account.trim();

        // send sms code
        UserCenterRpc rpc = new UserCenterRpc(mContext, mAuthKey, mMethod)
                .params("account", trimmedAccount)
                .params("condition", mCondition);

        if (!TextUtils.isEmpty(mSmsScene)) {
            rpc.params("sms_scene", mSmsScene);
        }

        // 当需要cap验证时，添加cap信息
        if (!TextUtils.isEmpty(sc) && !TextUtils.isEmpty(uc)) {
            rpc.params("sc", sc);
            rpc.params("uc", uc);
        }

        // 指定短信发送方式时，添加vt字段
        if (!TextUtils.isEmpty(vt)) {
            rpc.params("vt", vt);
        }

        AsyncStringPostRequestWrapper wrapper = new AsyncStringPostRequestWrapper(mContext, rpc, null) {

            @Override
            protected void dataArrival(final String data) {
                DownSmsResultInfo smsResultInfo = new DownSmsResultInfo();
                // A body that cannot be parsed is reported as 10002/20001, without any server
                // errno.
                if (!smsResultInfo.from(data)) {
                    if (mListener != null) {
                        mListener.onSmsCodeError(10002,
                                20001, null);
                    }
                } else {
                    // errno 0, 5010 and 5011 get dedicated callbacks that carry no code; any other
                    // errno goes to onSmsCodeError under type 10000 with the server's message.
                    if (smsResultInfo.errno == 0) {
                        if (mListener != null) {
                            mListener.onSmsCodeSuccess(smsResultInfo);
                        }
                    }  else if (smsResultInfo.errno == 5010) {
                        // 显示图形验证码
                        if (mListener != null) {
                            mListener.onSmsCodeNeedCaptcha();
                        }
                    }  else if (smsResultInfo.errno == 5011) {
                        // 重新下载图形验证码
                        if (mListener != null) {
                            mListener.onSmsCodeWrongCaptcha();
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onSmsCodeError(10000,
                                    smsResultInfo.errno,  smsResultInfo.errmsg);
                        }
                    }
                }
            }

            @Override
            public void exceptionCaught(Exception e) {
                if (mListener != null) {
                    // 20107 covers exceptions other than HttpRequestException; nothing is computed
                    // when no listener is set.
                    int errno = 20107;

                    if (e instanceof HttpRequestException) {
                        errno = ((HttpRequestException) e).getErrorCode();
                    }

                    mListener.onSmsCodeError(10001, errno, e.getMessage());
                }
            }

        };

        wrapper.execute();
    }


}
