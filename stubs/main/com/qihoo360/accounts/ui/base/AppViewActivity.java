package com.qihoo360.accounts.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.socialize.AuthApi;
import com.qihoo360.accounts.api.auth.Login;
import com.qihoo360.accounts.api.auth.SendSmsCode;
import com.qihoo360.accounts.api.auth.i.ILoginListener;
import com.qihoo360.accounts.api.auth.i.ISendSmsCodeListener;
import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.UserCenterRpc;
import com.qihoo360.accounts.api.auth.p.model.DownSmsResultInfo;
import com.qihoo360.accounts.api.auth.p.model.UserJsonInfo;
import com.qihoo360.accounts.api.http.p.AsyncStringPostRequestWrapper;
import com.qihoo360.accounts.ui.base.p.BindMobileActionCallback;

import org.json.JSONObject;

/**
 * Stand-in of the sign-in SDK's screen (outside code): a phone number and an SMS code, sent and
 * checked by the user centre through the account API (SendSmsCode, Login.loginBySmsCode), or
 * WeChat. Signing in hands the account to the listener; the bind-mobile view binds the phone to the
 * account of the given Q/T (CommonAccount.bindMobile) and hands it to the callback.
 */
public class AppViewActivity extends Activity implements ILoginListener, ISendSmsCodeListener {
    public static final String EXTRA_VIEW = "view";
    public static final String VIEW_BIND_MOBILE = "bind_mobile";

    public static IAccountListener sAccountListener;
    public static BindMobileActionCallback sBindCallback;

    public EditText mPhone;
    public EditText mCode;
    public Button mSendCode;
    public Button mLogin;
    public Button mWeixin;
    public TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean bind = VIEW_BIND_MOBILE.equals(getIntent().getStringExtra(EXTRA_VIEW));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra(bind ? "bind_mobile_title" : "sms_code_login_title"));
        mPhone = new EditText(this);
        mPhone.setHint("手机号");
        mPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        mSendCode = new Button(this);
        mSendCode.setText("获取验证码");
        mCode = new EditText(this);
        mCode.setHint("验证码");
        mCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        mLogin = new Button(this);
        mLogin.setText(bind ? "绑定" : "登录");
        mWeixin = new Button(this);
        mWeixin.setText("微信登录");
        mWeixin.setVisibility(bind ? View.GONE : View.VISIBLE);
        mStatus = new TextView(this);
        root.addView(title);
        root.addView(mPhone);
        root.addView(mSendCode);
        root.addView(mCode);
        root.addView(mLogin);
        root.addView(mWeixin);
        root.addView(mStatus);
        setContentView(root);

        mSendCode.setOnClickListener(v -> new SendSmsCode.Builder(this).listener(this).build().send(phone()));
        mLogin.setOnClickListener(v -> {
            if (bind) {
                bindMobile();
            } else {
                new Login(this, ClientAuthKey.getInstance(), this).loginBySmsCode(phone(), mCode.getText().toString());
            }
        });
        mWeixin.setOnClickListener(v -> AuthApi.get(this).getHandler("weixin").login(this));
    }

    private String phone() {
        return mPhone.getText().toString().trim();
    }

    private void bindMobile() {
        final String q = getIntent().getStringExtra("q");
        final String t = getIntent().getStringExtra("t");
        UserCenterRpc rpc = new UserCenterRpc(this, ClientAuthKey.getInstance(), "CommonAccount.bindMobile")
                .params("mobile", phone()).params("smscode", mCode.getText().toString())
                .params("fields", "qid,username,nickname,loginemail,head_pic,mobile").cookie(q, t);
        new AsyncStringPostRequestWrapper(this, rpc) {
            @Override
            protected void dataArrival(String data) {
                UserJsonInfo info = new UserJsonInfo();
                if (!info.from(data) || info.errno != 0) {
                    mStatus.setText(info.errmsg);
                    return;
                }
                if (!info.updateUserCookie(getCookie())) {
                    info.q = q;
                    info.t = t;
                }
                UserTokenInfo token = info.toUserTokenInfo(phone());
                token.mSecPhoneNumber = token.mMobile;
                if (sBindCallback != null) {
                    sBindCallback.bindMobileSuccess(AppViewActivity.this, token);
                }
            }

            @Override
            public void exceptionCaught(Exception e) {
                mStatus.setText("网络错误");
            }
        }.execute();
    }

    @Override
    public void onLoginSuccess(UserTokenInfo info) {
        info.mSecPhoneNumber = info.mMobile;
        if (sAccountListener != null) {
            sAccountListener.handleLoginSuccess(this, info);
        }
    }

    @Override
    public void onLoginError(int errorType, int errorCode, String errorMessage, JSONObject errorDetail) {
        mStatus.setText(TextUtils.isEmpty(errorMessage) ? "登录失败 " + errorCode : errorMessage);
        if (sAccountListener != null) {
            sAccountListener.handleLoginError(errorType, errorCode, errorMessage);
        }
    }

    @Override
    public void onLoginNeedCaptcha() {
        mStatus.setText("需要图形验证码");
    }

    @Override
    public void onLoginWrongCaptcha() {
        mStatus.setText("图形验证码错误");
    }

    @Override
    public void onLoginNeedEmailActive(String loginEmail, String mailHostUrl) {
        mStatus.setText("邮箱未激活");
    }

    @Override
    public void onLoginNeedDynamicPwd(int errorCode, String errorMessage, JSONObject errorDetail) {
        mStatus.setText(errorMessage);
    }

    @Override
    public void onSmsCodeSuccess(DownSmsResultInfo info) {
        mStatus.setText("验证码已发送");
    }

    @Override
    public void onSmsCodeError(int errorType, int errorCode, String errorMessage) {
        mStatus.setText(TextUtils.isEmpty(errorMessage) ? "发送失败 " + errorCode : errorMessage);
    }

    @Override
    public void onSmsCodeNeedCaptcha() {
        mStatus.setText("需要图形验证码");
    }

    @Override
    public void onSmsCodeWrongCaptcha() {
        mStatus.setText("图形验证码错误");
    }
}
