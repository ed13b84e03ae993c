package com.qihoo360.accounts.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo360.accounts.ui.base.AppViewActivity;
import com.qihoo360.accounts.ui.base.IAccountListener;
import com.qihoo360.accounts.ui.base.p.BindMobileActionCallback;

/**
 * Stand-in of the sign-in SDK's entry points (outside code): each opens the stand-in sign-in screen
 * {@link AppViewActivity}, which reports to the listener given here.
 */
public class AddAccountsUtils {

    public static void startSmsCodeLogin(Activity activity, Bundle params, IAccountListener listener, int requestCode) {
        activity.startActivityForResult(generateIntent(activity, params, listener, "qihoo_account_sms_phone_login_view"), requestCode);
    }

    public static Intent generateIntent(Context context, Bundle params, IAccountListener listener, String view) {
        AppViewActivity.sAccountListener = listener;
        Intent intent = new Intent(context, AppViewActivity.class);
        intent.putExtras(params);
        intent.putExtra(AppViewActivity.EXTRA_VIEW, view);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /** Binds a mobile to the account signed in with the cookies q and t. */
    public static void accountBindMobile(Activity activity, Bundle params, BindMobileActionCallback callback,
                                         int requestCode, String q, String t) {
        AppViewActivity.sBindCallback = callback;
        Intent intent = new Intent(activity, AppViewActivity.class);
        intent.putExtras(params);
        intent.putExtra(AppViewActivity.EXTRA_VIEW, AppViewActivity.VIEW_BIND_MOBILE);
        intent.putExtra("q", q);
        intent.putExtra("t", t);
        activity.startActivityForResult(intent, requestCode);
    }
}
