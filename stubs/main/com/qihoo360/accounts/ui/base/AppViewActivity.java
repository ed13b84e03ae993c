package com.qihoo360.accounts.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.accounts.ui.base.p.BindMobileActionCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in of the sign-in SDK's screen (outside code): a phone number and an SMS code, checked by
 * the user centre at http://account.example/sms/ (send, login). Signing in hands the account to the
 * listener (login) or the callback (bind mobile).
 */
public class AppViewActivity extends Activity {
    public static final String EXTRA_VIEW = "view";
    public static final String VIEW_BIND_MOBILE = "bind_mobile";
    static final String USER_CENTRE = "http://account.example/sms/";

    public static IAccountListener sAccountListener;
    public static BindMobileActionCallback sBindCallback;

    public EditText mPhone;
    public EditText mCode;
    public Button mSendCode;
    public Button mLogin;
    public TextView mStatus;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra(VIEW_BIND_MOBILE.equals(getIntent().getStringExtra(EXTRA_VIEW))
                ? "bind_mobile_title" : "sms_code_login_title"));
        mPhone = new EditText(this);
        mPhone.setHint("手机号");
        mPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        mSendCode = new Button(this);
        mSendCode.setText("获取验证码");
        mCode = new EditText(this);
        mCode.setHint("验证码");
        mCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        mLogin = new Button(this);
        mLogin.setText("登录");
        mStatus = new TextView(this);
        root.addView(title);
        root.addView(mPhone);
        root.addView(mSendCode);
        root.addView(mCode);
        root.addView(mLogin);
        root.addView(mStatus);
        setContentView(root);

        mSendCode.setOnClickListener(v -> call("send", "phone=" + enc(mPhone.getText().toString()), reply ->
                mStatus.setText(reply.optInt("errno") == 0 ? "验证码已发送" : reply.optString("errmsg"))));
        mLogin.setOnClickListener(v -> call("login", "phone=" + enc(mPhone.getText().toString())
                + "&code=" + enc(mCode.getText().toString()), this::onLogin));
    }

    private void onLogin(JSONObject reply) {
        if (reply.optInt("errno") != 0) {
            mStatus.setText(reply.optString("errmsg"));
            if (sAccountListener != null) {
                sAccountListener.handleLoginError(1, reply.optInt("errno"), reply.optString("errmsg"));
            }
            return;
        }
        UserTokenInfo info = new UserTokenInfo();
        info.qid = reply.optString("qid");
        info.mQ = reply.optString("q");
        info.mT = reply.optString("t");
        info.mUsername = reply.optString("username");
        info.mNickname = reply.optString("nickname");
        info.mAvatorUrl = reply.optString("avatar");
        info.mMobile = reply.optString("mobile");
        info.mSecPhoneNumber = reply.optString("mobile");
        if (VIEW_BIND_MOBILE.equals(getIntent().getStringExtra(EXTRA_VIEW))) {
            if (sBindCallback != null) {
                sBindCallback.bindMobileSuccess(this, info);
            }
        } else if (sAccountListener != null) {
            sAccountListener.handleLoginSuccess(this, info);
        }
    }

    private interface Reply {
        void on(JSONObject reply);
    }

    private void call(String method, String form, Reply reply) {
        new Thread(() -> {
            JSONObject json;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(USER_CENTRE + method).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                    byte[] buf = new byte[4096];
                    for (int n; in != null && (n = in.read(buf)) > 0; ) {
                        body.write(buf, 0, n);
                    }
                }
                json = new JSONObject(body.toString("UTF-8"));
            } catch (Exception e) {
                json = new JSONObject();
                try {
                    json.put("errno", -1).put("errmsg", "网络错误");
                } catch (Exception ignored) {
                }
            }
            final JSONObject result = json;
            mHandler.post(() -> reply.on(result));
        }, "account-sdk").start();
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
