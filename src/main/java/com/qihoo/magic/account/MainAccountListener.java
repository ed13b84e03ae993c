/*
 * Handles what the account UI reports after sign-in or registration. On login it stores the
 * account and sets REMIND_LOGIN. If a mobile is bound, it asks the server for a token. Only a
 * response with data saves the profile preferences, reloads AccountUtil's cache and finishes the
 * screen with RESULT_LOGIN_SUCCESS. AccountUtil.accountBindMobile uses the same result codes and
 * LOGIN_SUCCESS_ACTION broadcast.
 */
package com.qihoo.magic.account;

import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.magic.DockerApplication;
import com.qihoo.safetravel.encrypt.AesCBC;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.location.LocationReportService;
import com.qihoo.safetravel.net.bean.LoginRequestInfo;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.RequestFailure;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo.safetravel.report.QdasReport;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.accounts.ui.base.AppViewActivity;
import com.qihoo360.accounts.ui.base.IAccountListener;
import com.qihoo360.mobilesafe.ipcpref.Pref;

/**
 * 封装登录返回后的操作
 *
 * 1.保存账号
 * 2.获取令牌成功后发送登录广播
 *
 */
public class MainAccountListener implements IAccountListener {
    /**
     * Boolean preference key, set to true on each handled login success.
     */
    public static final String REMIND_LOGIN = "remind_login";

    public static final String LOGIN_SUCCESS_ACTION = "login_suc";
    /**
     * Negative result codes set on the account screen so the starting Activity can tell outcomes
     * apart; AccountUtil.accountBindMobile sets the same codes.
     */
    public static final int RESULT_LOGIN_SUCCESS = -101;
    public static final int RESULT_NOBIND_MOBILE = -108;
    public static final int RESULT_LOGIN_SUCCESS_NO_DATA = -106;
    public static final int RESULT_LOGIN_FAILED = -107;

    /**
     * Always returns true. The screen is finished here only when no mobile is bound; otherwise it
     * stays open until the token response arrives.
     */
    @Override public boolean handleLoginSuccess(final AppViewActivity activity,
            UserTokenInfo userTokenInfo) {

        final QihooAccount qihooAccount = userTokenInfo.toQihooAccount();
        AccountUtil.store(activity, qihooAccount);
        Pref.setBoolean(REMIND_LOGIN,true);
        QdasReport.reportPV("10000002");
        if(TextUtils.isEmpty(userTokenInfo.mMobile)) {
            activity.setResult(RESULT_NOBIND_MOBILE);
            activity.finish();
        }else{
            UserPre userPre = new UserPre();
            // A missing secure mobile is sent as an empty string, never null.
            String secMobile=qihooAccount.getSecMobile();
            if(TextUtils.isEmpty(secMobile)){
                secMobile ="";
            }
            userPre.fetchToken(qihooAccount.mQID,secMobile, new HttpCallback<LoginRequestInfo>() {

                    @Override
                    public void onResponse(LoginRequestInfo response, String error_msg,
                            int state) {
                        // Data alone decides success, whatever the state; for example, state 3
                        // with data still takes the success path. Null data logs out only when
                        // state is 0. With any other state the stored account and the open screen
                        // are left as they are.
                        if (null == response.data) {
                            if (0 == state){
                                AccountUtil.logout(DockerApplication.getAppContext());
                            }
                        } else {
                            Pref.setString("enc_token",response.data.token);
                            Pref.setString("phone_number",response.data.phone);
                            Pref.setString("user_icon",response.data.icon);
                            Pref.setString("user_nick",response.data.nick);
                            Pref.setString("ry_tk",response.data.rytoken);
                            // reset follows store, so the cache reloads from the account just
                            // saved; the preferences are written first so broadcast receivers see
                            // them.
                            AccountUtil.reset();
                            AesCBC.resetToken();
                            GreenDaoHelper.reset();
                            LocationReportService.onStartLocReportService(activity);
                            Pref.getDefaultSharedPreferences().edit().putLong(
                                    "user_stat_report_timestamp",
                                    System.currentTimeMillis()).commit();
                            Intent intent = new Intent(LOGIN_SUCCESS_ACTION);
                            DockerApplication.getAppContext().sendBroadcast(intent);

                            Intent resultIntent = new Intent();
                            resultIntent.putExtra(AccountUtil.EXTRA_LOGIN, true);
                            // Skips setResult and finish if the screen is already closing when the
                            // response arrives.
                            if(!activity.isFinishing()) {
                                activity.setResult(RESULT_LOGIN_SUCCESS,resultIntent);
                                activity.finish();
                            }
                        }
                    }

                    // A failed request logs out but leaves the screen open with no result set.
                    @Override public void onFailure(RequestFailure error, Exception e) {
                        AccountUtil.logout(DockerApplication.getAppContext());
                    }
                });
        }

        return true;
    }

    @Override public boolean handleLoginError(int i, int i1, String s) {
        return false;
    }

    /**
     * Finishes with RESULT_LOGIN_SUCCESS and EXTRA_LOGIN set, without storing the account or
     * fetching a token, and returns false.
     */
    @Override public boolean handleRegisterSuccess(AppViewActivity appViewActivity,
            UserTokenInfo userTokenInfo) {
        Intent intent = new Intent();
        intent.putExtra(AccountUtil.EXTRA_LOGIN, true);
        appViewActivity.setResult(RESULT_LOGIN_SUCCESS,intent);
        appViewActivity.finish();
        return false;
    }

    @Override public boolean handleRegisterError(int i, int i1, String s) {
        return false;
    }

}
