/*
 * Registers a new account by email address through the user-center RPC method
 * "CommonAccount.register". It has two modes: a deprecated one whose successful reply logs the
 * user in at once, and one in which the server expects the mailbox to be activated first. Both
 * public methods call getUserCenterRegister, which checks connectivity and required input. If a
 * check fails it reports to the listener and returns null; otherwise it builds the request
 * parameters. The rpc is then posted through an AsyncStringPostRequestWrapper, whose dataArrival
 * and exceptionCaught callbacks turn the reply or the transport failure into calls on the shared
 * mListener.
 */
package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.accounts.api.auth.i.IEmailRegisterListener;
import com.qihoo360.accounts.api.auth.i.IRegisterListener;
import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.UserCenterRpc;
import com.qihoo360.accounts.api.auth.p.model.EmailActiveRegisterInfo;
import com.qihoo360.accounts.api.auth.p.model.UserJsonInfo;
import com.qihoo360.accounts.api.http.HttpRequestException;
import com.qihoo360.accounts.api.http.p.AsyncStringPostRequestWrapper;
import com.qihoo360.accounts.api.util.NetCheckUtil;
import com.qihoo.safetravel.encrypt.MD5Util;

/**
 * 邮件注册接口，需要授权
 *
 */
public class EmailRegister {

    private static final String TAG = "ACCOUNT.EmailRegister";

    private final ClientAuthKey mAuthKey;

    private final Context mContext;

    /**
     * Every outcome is reported through this listener, including the early checks in
     * getUserCenterRegister, so it must be set before either register method runs.
     */
    private IRegisterListener mListener;

    public EmailRegister(Context context, ClientAuthKey authKey, IRegisterListener listener) {
        mContext = context;
        mAuthKey = authKey;

        mListener = listener;
    }

    /**
     * @param email    用户注册邮箱
     * @param pwd      用户注册邮箱密码（明文）在内部会进行MD5加密
     * @param captcha  验证码
     * @param captchaS 验证码对应的标记ID（与验证码对应）
     */
    @Deprecated
    public final void register(final String email, final String pwd, final String captcha, final String captchaS) {
        // Uses the same defaults as registerNeedActiveEmail: head type "s" and a fixed field list.
        register(email, pwd, captcha, captchaS, "s", "qid,username,nickname,loginemail,head_pic,mobile");
    }

    /**
     * @param email    用户注册邮箱
     * @param pwd      用户注册邮箱密码（明文）在内部会进行MD5加密
     * @param captcha  验证码
     * @param captchaS 验证码对应的标记ID（与验证码对应）
     * @param fields   用户字段,内容包括 "qid","username","nickname","headpic_big","headpic_small","head_pic","cellphone", "userid","state", "mobile","email","emailstate","create_time", "login_time","url","mask", "birthday", "sex", "integrity", "truename", "age","security", "maskrule","maskshow","role","birthday_lunar"
     */
    @Deprecated
    public final void register(final String email, final String pwd, final String captcha, final String captchaS,
                         final String head_type, final String fields) {
        // A null email throws here, before any listener callback. The trimmed value is both sent
        // to the server and used later to build the token.
        final String account = email.trim();
        UserCenterRpc rpc = getUserCenterRegister(account, pwd, captcha, captchaS, false, head_type, fields);
        // A null rpc means getUserCenterRegister has already reported the reason to the listener,
        // so no request is sent.
        if (rpc != null) {
            final AsyncStringPostRequestWrapper requestAgent = new AsyncStringPostRequestWrapper(mContext,
                    rpc) {

                @Override
                protected void dataArrival(final String data) {
                    final UserJsonInfo userInfo = new UserJsonInfo();
                    // Success needs both a reply that parses and errno 0. An empty qid in an
                    // otherwise good reply is reported with the same codes as a failed cookie
                    // update.
                    if (userInfo.from(data) && userInfo.errno == 0) {
                        if (TextUtils.isEmpty(userInfo.qid)) {
                            mListener.onRegError(10002, 20002, null);
                            return;
                        }

                        // The token is built from the trimmed account only after updateUserCookie
                        // accepts the cookies the wrapper collected for this response.
                        if (userInfo.updateUserCookie(getCookie())) {
                            final UserTokenInfo token = userInfo.toUserTokenInfo(account);
                            mListener.onRegSuccess(token);
                        } else {
                            mListener.onRegError(10002, 20002, null);
                        }
                    } else {
                        // Errno 5010 asks the listener for a captcha and 5011 reports a wrong one.
                        // Any other errno, including a reply that did not parse, goes to
                        // onRegError with code 10000 and an empty string in place of a missing
                        // message.
                        if (account != null && userInfo.errno == 5010) {
                            mListener.onRegNeedCaptcha();
                        } else if (account != null && userInfo.errno == 5011) {
                            mListener.onRegWrongCaptcha(10000, userInfo.errno, userInfo.errmsg);
                        } else {
                            final String errmsg = (!TextUtils.isEmpty(userInfo.errmsg)) ? userInfo.errmsg : "";
                            mListener.onRegError(10000, userInfo.errno, errmsg);
                        }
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
                    mListener.onRegError(10001, errorcode, e.getMessage());
                }
            };
            requestAgent.execute();
        }
    }

    /**
     * 注册邮箱账号，注册后需要激活该邮箱
     */
    public final void registerNeedActiveEmail(final String account, final String pwd, final String captcha, final String captchaS) {
        // Follows the same flow as register with the default head type and field list, but sets
        // is_need_active to 1. The success reply therefore carries a mail host URL instead of user
        // data.
        final String registerEmail_ = account.trim();
        UserCenterRpc rpc = getUserCenterRegister(registerEmail_, pwd, captcha, captchaS, true, "s",
                "qid,username,nickname,loginemail,head_pic,mobile");
        if (rpc != null) {

            final AsyncStringPostRequestWrapper requestAgent = new AsyncStringPostRequestWrapper(mContext,
                    rpc) {

                @Override
                protected void dataArrival(final String data) {

                    EmailActiveRegisterInfo userInfo = new EmailActiveRegisterInfo();
                    if (userInfo.from(data) && userInfo.errno == 0) {
                        final String mailHostUrl = userInfo.mailHostUrl;
                        // Only a listener that implements IEmailRegisterListener hears about a
                        // successful registration. A plain IRegisterListener gets no callback on
                        // this path.
                        if (mListener instanceof IEmailRegisterListener) {
                            IEmailRegisterListener listener = (IEmailRegisterListener) mListener;
                            listener.onRegSuccess(mailHostUrl);
                        }
                    } else {
                        if (userInfo.errno == 5010) {
                            mListener.onRegNeedCaptcha();
                        } else if (userInfo.errno == 5011) {
                            mListener.onRegWrongCaptcha(10000, userInfo.errno, userInfo.errmsg);
                        } else {
                            final String errmsg = (!TextUtils.isEmpty(userInfo.errmsg)) ? userInfo.errmsg : "";
                            mListener.onRegError(10000, userInfo.errno, errmsg);
                        }
                    }
                }

                @Override
                public void exceptionCaught(final Exception e) {
                    int errorcode = 20107; // 默认错误码
                    if (e instanceof HttpRequestException) {
                        errorcode = ((HttpRequestException) e).getErrorCode();
                    }

                    mListener.onRegError(10001, errorcode, e.getMessage());
                }
            };
            requestAgent.execute();
        }

    }

    /**
     * The checks run in order: network first, then an empty account or password. Each failure is
     * reported to the listener and returns null. For example, an account made only of spaces is
     * trimmed to empty by the caller and fails here with 10002 and 20015.
     */
    private UserCenterRpc getUserCenterRegister(final String account, final String pwd, final String captcha,
                                                final String captchaS, boolean isNeedActive, final String head_type, final String fields) {
        // 请求参数
        UserCenterRpc rpc = null;

        if (!NetCheckUtil.isNetworkAvailable(mContext)) {
            mListener.onRegError(10001, 20100, "网络异常，连接服务器时出错");
        } else if (TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd)) {
            mListener.onRegError(10002, 20015, null);
        } else {

            rpc = new UserCenterRpc(mContext, mAuthKey, "CommonAccount.register");

            // The password is hashed with MD5Util before it is sent. is_need_active is "1" only
            // when called from registerNeedActiveEmail.
            rpc.params("account", account).params("password", MD5Util.getMD5(pwd)).params(
                    "type", "1"). // 1表示邮箱注册
                    params("pwdmethod", "1").params("is_keep_alive", "1").params("is_need_active", isNeedActive ? "1" : "0");

            // Fields and head_type are added only when non-empty, so passing an empty string omits
            // the parameter entirely.
            if (!TextUtils.isEmpty(fields))
                rpc.params("fields", fields);
            if (!TextUtils.isEmpty(head_type))
                rpc.params("head_type", head_type);

            // The captcha and its id are sent only as a pair. If only one of them is given, both
            // are left out without any error.
            if (!TextUtils.isEmpty(captcha) && !TextUtils.isEmpty(captchaS)) {
                rpc.params("sc", captcha);
                rpc.params("uc", captchaS);
            }
        }

        return rpc;
    }

}
