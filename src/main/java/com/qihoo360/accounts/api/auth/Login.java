/*
 * Wraps the user-center "UserIntf.login" call for both password login and SMS-code login. The
 * public overloads only fill in defaults (head type "s", sec_type "bool", a fixed field list, and
 * an empty SMS code or empty password) and then call the private nine-argument login. That method
 * validates the input, builds the UserCenterRpc and sends it through an
 * AsyncStringPostRequestWrapper. The reply goes to dealLoginData together with the cookies the
 * wrapper collected, and dealLoginData maps each server errno to its own ILoginListener callback.
 * Validation failures are reported directly on the caller's thread, before any request is made.
 */
package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.accounts.api.auth.i.ILoginListener;
import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.UserCenterRpc;
import com.qihoo360.accounts.api.auth.p.model.UserJsonInfo;
import com.qihoo360.accounts.api.http.HttpRequestException;
import com.qihoo360.accounts.api.http.p.AsyncStringPostRequestWrapper;
import com.qihoo360.accounts.api.util.NetCheckUtil;
import com.qihoo.safetravel.encrypt.MD5Util;

import java.util.Map;

/**
 * 登录接口封装
 *
 */
public class Login {

    private final static String TAG = "ACCOUNT.Login";

    private final Context mContext;

    private final ClientAuthKey mAuthKey;

    /**
     * The constructor guarantees this is never null, so every callback path calls it without a
     * check.
     */
    private final ILoginListener mListener;

    public Login(Context context, ClientAuthKey authKey, ILoginListener callback) {
        mContext = context;
        mAuthKey = authKey;
        mListener = callback;

        // Throwing here means no instance ever exists with a null listener.
        if (mListener == null) {
            throw new NullPointerException("listener is Null!");
        }
    }

    /**
     * 使用短信验证码登录(异步方式)
     *
     * @param account 用户登录账号
     * @param smsCode 短信验证码
     */
    public final void loginBySmsCode(final String account, final String smsCode) {
        loginBySmsCode(account, smsCode, null, null);
    }

    public final void loginBySmsCode(final String account, final String smsCode, final String captcha, final String captchaS) {
        loginBySmsCode(account, smsCode, captcha, captchaS, "s", "bool", "qid,username,nickname,loginemail,head_pic,mobile");
    }

    public final void loginBySmsCode(final String account, final String smsCode, final String captcha, final String captchaS,
                               final String head_type, final String sec_type, final String fields) {
        // SMS login passes an empty password. The private login accepts that because it needs only
        // one of password or SMS code.
        this.login(account, "", smsCode, captcha, captchaS, false, head_type, sec_type, fields);
    }

    /**
     * 登录接口(异步方式)
     *
     * @param account 用户登录账号
     * @param pwd     用户登录密码（明文）在内部会进行MD5加密
     */
    public final void login(final String account, final String pwd) {
        login(account, pwd, null, null);

    }

    /**
     * 登录接口(异步方式)
     */
    public final void login(final String account, final String pwd, final String captcha, final String captchaS) {
        login(account, pwd, captcha, captchaS, "s", "bool", "qid,username,nickname,loginemail,head_pic,mobile");
    }

    public final void login(final String account, final String pwd, final String captcha, final String captchaS,
                      final String head_type) {
        login(account, pwd, captcha, captchaS, head_type, "bool", "qid,username,nickname,loginemail,head_pic,mobile");
    }

    /**
     * @param account   用户登录账号
     * @param pwd       用户登录密码（明文）在内部会进行MD5加密
     * @param captcha   验证码
     * @param captchaS  验证码对应的标记ID（与验证码对应）
     * @param head_type 返回头像类型，默认为“m”  若head_type=m 包含head_pic、head_pic_timeline 若head_type=b
     *                  包含headpic_big headpic_small headpic_static_big headpic_static_small 若head_type=s
     *                  包含head_pic 若head_type=ms 包含head_pic_small 若head_type=ts 包含head_pic_timeline
     *                  四种类型图片说明详见以上文档的头像说明
     * @param sec_type  加密安全等级，加密范围从32字符到2字符，等级从高到低，等级越高加密效果越安全，默认为“bool”。等级列表以及对应加密方式如下: "two"
     *                  = 取Q6第3至第4位; "six" = 取Q6第3至第8位; "fifteen" = 取Q6第3到15位; "thirty-one" =
     *                  整个MD5加密; "bool" = 根据MD5加密内容取布尔值;另可自定义，详见以上文档的相关内容
     * @param fields    用户字段,内容包括
     *                  "qid","username","nickname","headpic_big","headpic_small","head_pic","cellphone","userid","state","mobile","email","emailstate","create_time","login_time","url","mask","birthday","sex","integrity","truename","age","security""maskrule","maskshow","role""birthday_lunar"
     */
    public final void login(final String account, final String pwd, final String captcha, final String captchaS,
                      final String head_type, final String sec_type, final String fields) {
        // Password login passes an empty SMS code and ignore_captcha false. None of the public
        // overloads sets ignore_captcha to true.
        login(account, pwd, "", captcha, captchaS, false, head_type, sec_type, fields);
    }

    /**
     * @param account        用户登录账号
     * @param pwd            用户登录密码（明文）在内部会进行MD5加密
     * @param smsCode        短信验证码
     * @param captcha        验证码
     * @param captchaS       验证码对应的标记ID（与验证码对应）
     * @param ignore_captcha ignore_captcha是用来跳过验证码的（正常默认为0），ignore_captcha=1的时候即跳过验证，结果和输入正确验证码时一致
     * @param head_type      返回头像类型，默认为“m”  若head_type=m 包含head_pic、head_pic_timeline 若head_type=b
     *                       包含headpic_big headpic_small headpic_static_big headpic_static_small 若head_type=s
     *                       包含head_pic 若head_type=ms 包含head_pic_small 若head_type=ts 包含head_pic_timeline
     *                       四种类型图片说明详见以上文档的头像说明
     * @param sec_type       加密安全等级，加密范围从32字符到2字符，等级从高到低，等级越高加密效果越安全，默认为“bool”。等级列表以及对应加密方式如下: "two"
     *                       = 取Q6第3至第4位; "six" = 取Q6第3至第8位; "fifteen" = 取Q6第3到15位; "thirty-one" =
     *                       整个MD5加密; "bool" = 根据MD5加密内容取布尔值;另可自定义，详见以上文档的相关内容
     * @param fields         用户字段,内容包括
     *                       "qid","username","nickname","headpic_big","headpic_small","head_pic","cellphone","userid","state","mobile","email","emailstate","create_time","login_time","url","mask","birthday","sex","integrity","truename","age","security""maskrule","maskshow","role""birthday_lunar"
     */
    private final void login(final String account, final String pwd, final String smsCode, final String captcha, final String captchaS,
                       final boolean ignore_captcha, final String head_type, final String sec_type,
                       final String fields) {

        // A null account throws here. The trimmed copy is used for validation and for the token
        // built on success, while the username parameter below carries the account as it was
        // passed in.
        final String account_ = account.trim();

        if (!NetCheckUtil.isNetworkAvailable(mContext)) { // 网络不可访问
            mListener.onLoginError(10001, 20100, null, null);
        } else {
            // 登录请求参数
            if (TextUtils.isEmpty(account_) || (TextUtils.isEmpty(pwd) && TextUtils.isEmpty(smsCode)) || TextUtils.isEmpty(head_type)) {
                // Rejects a trimmed account that is empty, a call where both password and SMS code
                // are empty, or an empty head_type. For example, loginBySmsCode("abc", "") ends
                // here with 10002 and 20015.
                mListener.onLoginError(10002, 20015, null, null);
            } else if (((!TextUtils.isEmpty(captcha)) && (TextUtils.isEmpty(captchaS)))) {
                // A captcha without its id fails with 20016. An id without a captcha passes this
                // check, but the pair is then not sent.
                mListener.onLoginError(10002, 20016, null, null);
            } else {
                final UserCenterRpc rpc = new UserCenterRpc(mContext, mAuthKey, "UserIntf.login");

                rpc.params("username", account);
                // Password parameters are added only for password login, so an SMS login carries
                // neither of them.
                if (!TextUtils.isEmpty(pwd)) {
                    rpc.params("password", MD5Util.getMD5(pwd));
                    // 增加对未加密原始密码的传：x=原始密码
                    rpc.params("x", pwd);
                }
                if (!TextUtils.isEmpty(smsCode))
                    rpc.params("smscode", smsCode);
                // An empty fields value falls back to the same default list that the public
                // overloads pass.
                if (TextUtils.isEmpty(fields)) {
                    rpc.params("fields", "qid,username,nickname,loginemail,head_pic,mobile");
                } else {
                    rpc.params("fields", fields);
                }
                rpc.params("sec_type", sec_type);
                rpc.params("head_type", head_type);
                rpc.params("is_keep_alive", "1");

                // This is only reached with ignore_captcha false from the public overloads, so the
                // parameter is never added through them.
                if (ignore_captcha) {
                    rpc.params("ignore_captcha", "1");
                }

                if (!TextUtils.isEmpty(captcha) && !TextUtils.isEmpty(captchaS)) {
                    rpc.params("sc", captcha);
                    rpc.params("uc", captchaS);
                }

                final AsyncStringPostRequestWrapper requestAgent = new AsyncStringPostRequestWrapper(mContext,
                        rpc) {

                    @Override
                    protected void dataArrival(final String data) {
                        // Passes the trimmed account and this response's cookies, so the token is
                        // built from the same values that were validated.
                        dealLoginData(account_, data, getCookie());
                    }

                    @Override
                    public void exceptionCaught(final Exception e) {
                        int errorcode = 20107; // 默认错误码
                        if (e instanceof HttpRequestException) {
                            errorcode = ((HttpRequestException) e).getErrorCode();
                        }

                        mListener.onLoginError(10001, errorcode, e.getMessage(), null);
                    }
                };
                requestAgent.execute(); // 发送请求
            }
        }
    }

    /**
     * The order of checks decides which callback fires. An empty or unparseable reply gives 20001.
     * Errno 5010 and 5011 are captcha requests. Errno 20000 and 20005 mean the email needs
     * activating. Errno 155000 asks for a dynamic password. Any other nonzero errno is a generic
     * server error that includes errDetail. Errno 0 still requires a qid and an accepted cookie
     * update.
     */
    private void dealLoginData(final String account_, final String data, final Map<String, String> cookies) {

        if (TextUtils.isEmpty(data)) {
            mListener.onLoginError(10002, 20001, null, null);
            return;
        }
        final UserJsonInfo info = new UserJsonInfo("user");
        if (!info.from(data)) {
            // 请求失败
            mListener.onLoginError(10002, 20001, null, null);

        } else if (info.errno == 5010) {
            mListener.onLoginNeedCaptcha();
        } else if (info.errno == 5011) {
            mListener.onLoginWrongCaptcha();
        } else if (info.errno == 20000
                || info.errno == 20005) {
            // Both values come from errDetail and are forwarded so the caller can send the user to
            // their mailbox.
            String loginEmail = info.errDetail.optString("loginEmail");
            String mailHostUrl = info.errDetail.optString("mailHostUrl");
            mListener.onLoginNeedEmailActive(loginEmail, mailHostUrl);
        } else if (info.errno == 155000) {
            mListener.onLoginNeedDynamicPwd(info.errno, info.errmsg, info.errDetail);
        } else if (info.errno != 0) {
            // 请求失败
            mListener.onLoginError(10000, info.errno, info.errmsg, info.errDetail);
        } else {
            if (TextUtils.isEmpty(info.qid)) {
                mListener.onLoginError(10002, 20001, null, null);
                return;
            }

            // Login succeeds only when updateUserCookie accepts the response cookies; otherwise it
            // fails with 20002.
            if (info.updateUserCookie(cookies)) {
                final UserTokenInfo token = info.toUserTokenInfo(account_);
                mListener.onLoginSuccess(token);
            } else {
                mListener.onLoginError(10002, 20002, null, null);
            }
        }

    }

}
