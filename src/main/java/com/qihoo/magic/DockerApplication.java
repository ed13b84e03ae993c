/*
 * Holds the process-wide context from attachBaseContext and a main-thread Handler for static
 * callers. On create it ties the IM connection to the account: connectIm runs once at start and
 * again on every sign-in or sign-out broadcast. Each run tears down any previous connection before
 * it decides whether to connect.
 */
package com.qihoo.magic;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qihoo.magic.account.AccountUtil;
import com.qihoo.magic.account.MainAccountListener;
import com.qihoo.safetravel.encrypt.AesCBC;
import com.qihoo.safetravel.push.QPushHandlerService;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import io.rong.imlib.RongIMClient;

/**
 * The app's Application. The app context is set in attachBaseContext, before any provider or
 * component runs, since static initialisers (AccountUtil, IpcPrefManagerImpl) read it.
 */
public class DockerApplication extends Application {

    /**
     * Bound to the main looper, so code on any thread can post work to the UI thread through it.
     */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private static Context sAppContext;

    private QPushHandlerService mPushHandler;

    public static Context getAppContext() {
        return sAppContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Null until attachBaseContext runs; after that it is the Application, which lives as long
        // as the process.
        sAppContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        connectIm();
        // sign-in (after ry_tk is stored) and sign-out
        IntentFilter account = new IntentFilter(MainAccountListener.LOGIN_SUCCESS_ACTION);
        account.addAction(AccountUtil.LOGIN_OUT_ACTION);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Sign-in and sign-out take the same path; connectIm decides from the stored token
                // and the login state.
                connectIm();
            }
        }, account);
    }

    /**
     * Pushes reach the app through the IM: while signed in with an IM token saved, the client is
     * connected with it and hands each message to a new QPushHandlerService; else it is disconnected.
     */
    private void connectIm() {
        // The old connection and handler are always dropped first, so a new sign-in replaces the
        // old token and nothing stays connected after sign-out.
        if (mPushHandler != null) {
            RongIMClient.disconnect();
            mPushHandler.disconnect();
            mPushHandler = null;
        }
        // A missing token reads as null, and then no connection is made.
        String token = Pref.getString(AesCBC.USER_RYTOKEN, null);
        if (!TextUtils.isEmpty(token) && AccountUtil.isLogin(this)) {
            mPushHandler = new QPushHandlerService(this);
            RongIMClient.setOnReceiveMessageListener(mPushHandler);
            RongIMClient.connect(token);
        }
    }
}
