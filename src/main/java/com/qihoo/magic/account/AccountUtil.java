/*
 * Keeps the signed-in account for the whole process as a static cache, backed by a DES-encrypted
 * JSON copy in the "acc" preference file. getAccount loads the cache from storage on first use and
 * keeps it only if valid. store writes cache and storage together, and logout clears both along
 * with the profile preferences. The profile getters prefer those preferences and fall back to the
 * account. login and accountBindMobile open the account screens; on success they fetch a server
 * token, save the profile preferences, call reset to reload the cache and broadcast login success.
 */
package com.qihoo.magic.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.utils.SecurityUtil;
import com.qihoo.safetravel.encrypt.AesCBC;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.location.LocationRealSendService;
import com.qihoo.safetravel.location.LocationReportService;
import com.qihoo.safetravel.net.bean.LoginRequestInfo;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.RequestFailure;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo.safetravel.report.QdasReport;
import com.qihoo.safetravel.selectImage.FileUtils;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.ui.AddAccountsUtils;
import com.qihoo360.accounts.ui.base.AppViewActivity;
import com.qihoo360.accounts.ui.base.p.BindMobileActionCallback;
import com.qihoo360.accounts.ui.base.tools.AccountLoginParamsBuilder;
import com.qihoo360.accounts.ui.oauth.AuthUiApi;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.json.JSONObject;

public class AccountUtil {
    private final static String mSpName = "acc";
    private final static String mSpKey = "login_account_id";
    /**
     * Encryption key for the stored account: a fixed prefix joined with the package name, so the
     * key changes with the package name. It is built when the class loads, so the application
     * context must already exist when AccountUtil is first used.
     */
    private final static String mKey = "KEY_PLACEHOLDER"
            + DockerApplication.getAppContext().getPackageName();
    public static final String TAG = AccountUtil.class.getSimpleName();

    private static boolean mInit = false;
    /**
     * Process-wide account cache. getAccount fills it only with a valid account, while store sets
     * it to whatever it saved, valid or not.
     */
    private static QihooAccount mQihooAccount = null;

    private static String token = "";
    public static final int REQUEST_CODE_LOGIN = 100;
    public static final int REQUEST_CODE_BINDMOBILE = 109;
    public static final String EXTRA_LOGIN = "login";
    public static final String LOGIN_OUT_ACTION = "login_out";
    public static final String LOGIN_OTHER_LOGIN = "other_login";

    /**
     * Runs ClientAuthKey.initialize with the Conf values at most once; synchronized so two first
     * callers cannot both initialize.
     */
    private static synchronized void init() {
        if (!mInit) {
            ClientAuthKey.initialize(Conf.FROM, Conf.SIGN_KEY, Conf.CRYPT_KEY);
            mInit = true;
        }
    }

    /**
     * Reads only the cache and never loads from storage, so this returns null until getAccount or
     * store has filled it.
     */
    @Nullable
    public static String getQ() {
        return mQihooAccount != null ? mQihooAccount.mQ : null;
    }

    /**
     * Changes only the in-memory account; the encrypted copy keeps the old value until store runs
     * again, and reset discards the change.
     */
    public static void setQid(String qid) {
        if (mQihooAccount != null) {
            mQihooAccount.mQID = qid;
        }
    }

    @Nullable
    public static String getT() {
        return mQihooAccount != null ? mQihooAccount.mT : null;
    }

    @Nullable
    public static String getQid() {
        return mQihooAccount != null ? mQihooAccount.mQID : null;
    }

    public static String getSecMobile() {
        QihooAccount qihooAccount = getAccount(DockerApplication.getAppContext());
        return qihooAccount != null ? qihooAccount.getSecMobile() : null;
    }

    /**
     * The phone_number preference wins; the account's secure mobile is used only when that
     * preference is null or empty. If both are empty the preference value comes back, so an empty
     * preference with no account gives an empty string and a missing one gives null.
     */
    public static String getMobile() {
        String mobile = Pref.getString("phone_number", null);
        if (TextUtils.isEmpty(mobile)) {
            QihooAccount qihooAccount = getAccount(DockerApplication.getAppContext());
            if (qihooAccount != null && !TextUtils.isEmpty(qihooAccount.getSecMobile())) {
                mobile = qihooAccount.getSecMobile();
            }
        }
        return mobile;
    }

    @Nullable
    public static String getIcon() {
        // Same order as getMobile, but the account's avatar URL is returned even when it is empty.
        String icon = Pref.getString("user_icon", null);
        if (TextUtils.isEmpty(icon)) {
            QihooAccount qihooAccount = getAccount(DockerApplication.getAppContext());
            return qihooAccount != null ? qihooAccount.getAvatorUrl() : null;
        }
        return icon;
    }

    /**
     * Falls back to the account's nickname, then its account name, then its secure mobile, taking
     * the first that is not empty. Returns null when none is set.
     */
    public static String getNick() {
        String nick = Pref.getString("user_nick", null);
        if (TextUtils.isEmpty(nick)) {
            QihooAccount qihooAccount = getAccount(DockerApplication.getAppContext());
            if (qihooAccount == null) {
                return null;
            }

            if (!TextUtils.isEmpty(qihooAccount.getNickName())) {
                return qihooAccount.getNickName();
            } else if (!TextUtils.isEmpty(qihooAccount.getAccount())) {
                return qihooAccount.getAccount();
            } else if (!TextUtils.isEmpty(qihooAccount.getSecMobile())) {
                return qihooAccount.getSecMobile();
            } else {
                return null;
            }
        }

        return nick;
    }

    /**
     * getAccount never caches an invalid account itself, so the isValid check matters only for an
     * account placed in the cache by store.
     */
    public static boolean isLogin(Context context) {
        init();
        QihooAccount acc = AccountUtil.getAccount(context);
        return acc != null && acc.isValid();
    }

    /**
     * Once the cache is set it is returned without touching storage. Otherwise a missing value, an
     * empty decryption or a parse error leaves acc null, which is logged and makes this return
     * null.
     */
    @Nullable
    public static QihooAccount getAccount(Context context) {
        if (mQihooAccount != null) {
            return mQihooAccount;
        }
        init();
        QihooAccount acc = null;
        final String decrypt;
        String encrypt = Pref.getSharedPreferences(mSpName).getString(mSpKey, "");
        // Only an empty read is retried, and only once, which blocks the calling thread for 10 ms.
        if (TextUtils.isEmpty(encrypt)) {
            // read once more after a short sleep
            SystemClock.sleep(10);
            encrypt = Pref.getSharedPreferences(mSpName).getString(mSpKey, "");
        }
        if (!TextUtils.isEmpty(encrypt)) {
            decrypt = SecurityUtil.DES_decrypt(encrypt, mKey);
            if (!TextUtils.isEmpty(decrypt)) {
                // Any Throwable is caught here, so corrupt stored data reads as signed out instead
                // of crashing.
                try {
                    acc = new QihooAccount(new JSONObject(decrypt));
                } catch (Throwable e) {
                    Log.e(TAG,"decrypt exception " + e);
                }
            }
        } else {
            decrypt = null;
        }

        if (TextUtils.isEmpty(decrypt)) Log.e(TAG,"decrypt is empty ");
        if (acc == null) {
            Log.e(TAG,"acc  is empty ");
        } else {
            Log.e(TAG,"acc  is valid " + acc.isValid());
        }

        // The cache was null on entry, so an invalid stored account makes this return null, and
        // the next call reads storage again.
        if (acc != null && acc.isValid()) mQihooAccount = acc;
        return mQihooAccount;
    }

    /**
     * Returns silently on a null account, null JSON or empty text. The cache is replaced only when
     * encryption yields text, so cache and storage change together. commit writes synchronously on
     * the calling thread, and no validity check is made.
     */
    public static void store(Context context, QihooAccount qihooAccount) {
        if (qihooAccount == null) {
            return;
        }
        JSONObject object = qihooAccount.toJSONObject();
        if (object == null) {
            return;
        }

        String text = object.toString();
        if (TextUtils.isEmpty(text)) {
            return;
        }

        String encrypt = SecurityUtil.DES_encrypt(text, mKey);
        if (!TextUtils.isEmpty(encrypt)) {
            mQihooAccount = qihooAccount;
            Pref.getSharedPreferences(mSpName).edit().putString(mSpKey, encrypt)
                    .commit();
        }

        if (TextUtils.isEmpty(encrypt)) Log.e(TAG,"encrypt is empty");

    }

    /**
     * Drops the cache and reloads it from the stored copy; an invalid stored account leaves the
     * cache null.
     */
    public static void reset() {
        mQihooAccount = null;
        mQihooAccount = getAccount(DockerApplication.getAppContext());
    }

    public static void setToken(String token) {
        AccountUtil.token = token;
    }

    /**
     * The local icon path is read before its preference is removed; removing it first would leave
     * the file undeleted. The stored account is removed with apply, so its disk write is
     * asynchronous, unlike store. LOGIN_OUT_ACTION is sent only after all state is cleared.
     */
    public static void logout(Context context) {
        if (LocationRealSendService.needAudoStart()) {
            LocationRealSendService.commandEndShare(context);
        }
        mQihooAccount = null;
        FileUtils.delFile(Pref.getString("user_local_icon",null));
        Pref.getSharedPreferences(mSpName).edit().remove(mSpKey).apply();
        Pref.remove("enc_token");
        Pref.remove("user_icon");
        Pref.remove("user_nick");
        Pref.remove("phone_number");
        Pref.remove("user_local_icon");
        token = null;
        Intent intent = new Intent(LOGIN_OUT_ACTION);
        DockerApplication.getAppContext().sendBroadcast(intent);
    }

    /**
     * Opens the full-screen SMS-code login without a close button, after removing "default_360"
     * and "PhonePwd" from the AuthUiApi instance. From an Activity the screen is started for
     * requestLoginCode, so the caller receives the result codes. From any other context no result
     * comes back. MainAccountListener handles the outcome either way.
     */
    public static void login(Context context, int requestLoginCode) {
        init();
        final AccountLoginParamsBuilder builder = new AccountLoginParamsBuilder();
        builder.hasEmailRegister(255);
        //将登录窗口设置成全屏
        builder.isFullScreen(true);
        builder.accountLoginTitle("登录/注册");
        builder.phonePwdLoginTitle("手机号登录/注册");
        builder.smsCodeLoginTitle("手机号登录/注册");
        builder.isHideCloseImg(true);
        Bundle params = builder.completeUserInfo("2").build();

        params.putString("user_login_sec_type","data");

        AuthUiApi.getInstance().removeItem("default_360");
        AuthUiApi.getInstance().removeItem("PhonePwd");

        if (context instanceof Activity) {
            AddAccountsUtils.startSmsCodeLogin((Activity) context, params, new MainAccountListener(),
                    requestLoginCode);
        } else {
            Intent intent = AddAccountsUtils.generateIntent(context, params,
                    new MainAccountListener(), "qihoo_account_sms_phone_login_view");
            context.startActivity(intent);
        }

        QdasReport.reportPV("10000001");
    }

    /**
     * When context is not an Activity this only reports and initializes. It passes the cached
     * values from getQ and getT, which are null unless an account is cached.
     */
    public static void accountBindMobile(Context context,int requestBindMobileCode) {
        QdasReport.reportPV("10000059");
        init();
        final AccountLoginParamsBuilder builder = new AccountLoginParamsBuilder();
        builder.isFullScreen(true);
        builder.bindMobileTitle("绑定手机号");
        Bundle params = builder.completeUserInfo("2").build();
        if (context instanceof Activity) {
            AddAccountsUtils.accountBindMobile((Activity) context,params,new BindMobileActionCallback() {
                @Override
                public void bindMobileSuccess(final AppViewActivity appViewActivity, UserTokenInfo userTokenInfo) {

                    // The account is stored before the mobile check, so the no-mobile result still
                    // leaves it saved.
                    QihooAccount qihooAccount = userTokenInfo.toQihooAccount();
                    store(appViewActivity, qihooAccount);
                    if(TextUtils.isEmpty(userTokenInfo.mMobile)) {
                        appViewActivity.setResult(MainAccountListener.RESULT_NOBIND_MOBILE);
                        appViewActivity.finish();
                    }else{
                        UserPre userPre = new UserPre();
                        String mSecPhoneNumber=userTokenInfo.mSecPhoneNumber;
                        if(TextUtils.isEmpty(mSecPhoneNumber)){
                            mSecPhoneNumber ="";
                        }
                        userPre.fetchToken(userTokenInfo.qid, mSecPhoneNumber, new HttpCallback<LoginRequestInfo>() {
                            @Override
                            public void onResponse(LoginRequestInfo response, String error_msg, int state) {
                                // State 0 with data is success. State 0 without data logs out with
                                // RESULT_LOGIN_SUCCESS_NO_DATA. Any other state, or a failure,
                                // logs out with RESULT_LOGIN_FAILED, which also removes the
                                // account stored above.
                                if (state == 0) {
                                    if (response.data != null) {
                                        Pref.setString("enc_token",response.data.token);
                                        Pref.setString("phone_number",response.data.phone);
                                        Pref.setString("user_icon",response.data.icon);
                                        Pref.setString("user_nick",response.data.nick);
                                        Pref.setString("ry_tk",response.data.rytoken);
                                        // The preferences are written before reset and the
                                        // broadcast, so receivers already see the new token,
                                        // nickname and icon.
                                        AccountUtil.reset();
                                        AesCBC.resetToken();
                                        GreenDaoHelper.reset();
                                        LocationReportService.onStartLocReportService(appViewActivity);
                                        Pref.getDefaultSharedPreferences().edit().putLong(
                                                "user_stat_report_timestamp",
                                                System.currentTimeMillis()).commit();
                                        Intent intent = new Intent(MainAccountListener.LOGIN_SUCCESS_ACTION);
                                        DockerApplication.getAppContext().sendBroadcast(intent);

                                        Intent resultIntent = new Intent();
                                        resultIntent.putExtra(AccountUtil.EXTRA_LOGIN, true);
                                        appViewActivity.setResult(MainAccountListener.RESULT_LOGIN_SUCCESS,
                                                resultIntent);
                                        appViewActivity.finish();
                                        QdasReport.reportPV("10000060");
                                    } else {
                                        AccountUtil.logout(DockerApplication.getAppContext());
                                        appViewActivity.setResult(MainAccountListener.RESULT_LOGIN_SUCCESS_NO_DATA);
                                        appViewActivity.finish();
                                    }
                                } else {
                                    AccountUtil.logout(DockerApplication.getAppContext());
                                    appViewActivity.setResult(MainAccountListener.RESULT_LOGIN_FAILED);
                                    appViewActivity.finish();
                                }
                            }

                            @Override
                            public void onFailure(RequestFailure error, Exception e) {
                                AccountUtil.logout(DockerApplication.getAppContext());
                                appViewActivity.setResult(MainAccountListener.RESULT_LOGIN_FAILED);
                                appViewActivity.finish();
                            }
                        });
                    }
                }
            },requestBindMobileCode,getQ(),getT());
        }

    }
}
