/*
 * Refreshes the signed-in user's account data through RefreshUser and acts as its listener.
 * refresh reads the account from AccountUtil and, when it is valid, sends the request on a new
 * thread. On success the refreshed account is stored with the old secure mobile kept. Each error
 * callback, including both onInvalidQT overloads, logs the user out.
 */
package com.qihoo.magic.account;

import android.content.Context;
import android.util.Log;

import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.api.auth.RefreshUser;
import com.qihoo360.accounts.api.auth.i.IRefreshListener;
import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.HashSet;
import java.util.Set;

public class RefeshUserUtil implements IRefreshListener {
    private RefreshUser mRefreshUser;
    private Context mContext;
    private final static String TAG = RefeshUserUtil.class.getSimpleName();

    public RefeshUserUtil(Context context) {
        mContext = context;
        // The listener is this object, so results arrive in the callbacks below.
        mRefreshUser = new RefreshUser(context, ClientAuthKey.getInstance(), this);

    }

    /**
     * Returns at once when no valid account is loaded. Exceptions thrown by the request on the
     * worker thread are only printed.
     */
    public void refresh() {
        final QihooAccount account = AccountUtil.getAccount(mContext);
        if (account == null || !account.isValid()) {
            Log.i(TAG, "refresh not login");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Set<String> result = new HashSet<String>();
                result.add("username");
                result.add("nickname");
                result.add("loginemail");
                result.add("head_pic");

                try {
                    mRefreshUser.refresh(account.mQID, account.mQ, account.mT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }


    @Override
    public void onRefreshSuccess(UserTokenInfo userTokenInfo) {
        // The timestamp is written before the account is stored, so it is updated even if storing
        // fails.
        Pref.getDefaultSharedPreferences().edit().putLong(
                "user_stat_report_timestamp", System.currentTimeMillis()).commit();
        try {
            // The old secure mobile is copied over because store replaces the whole stored
            // account. If no account is loaded, the exception is caught and nothing is stored.
            userTokenInfo.mSecPhoneNumber = AccountUtil.getAccount(mContext).getSecMobile();
            AccountUtil.store(mContext, userTokenInfo.toQihooAccount());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefreshError(int error, int error_ext, String error_desc) {
        AccountUtil.logout(mContext);
    }

    @Override
    public void onInvalidQT(String error_desc) {
        AccountUtil.logout(mContext);
    }

    @Override
    public void onInvalidQT(int error, int error_ext, String error_desc) {
        AccountUtil.logout(mContext);
    }
}
