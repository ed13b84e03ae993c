package com.qihoo.magic;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The app's Application. The app context is set in attachBaseContext, before any provider or
 * component runs, since static initialisers (AccountUtil, IpcPrefManagerImpl) read it.
 */
public class DockerApplication extends Application {

    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private static Context sAppContext;

    public static Context getAppContext() {
        return sAppContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sAppContext = this;
    }
}
