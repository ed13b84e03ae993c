/*
 * Reports home-key and recent-apps presses by listening for the system broadcast that closes
 * system dialogs and reading its reason extra. start registers a receiver on the given context and
 * stop unregisters it, so the two are called in pairs on the same instance.
 */
package com.qihoo.magic.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HomeKeyMonitor {

    private final Context mContext;
    private final HomeKeyMonitorListener mListener;
    private BroadcastReceiver mReceiver;

    public HomeKeyMonitor(Context context, HomeKeyMonitorListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void start() {

        // Registers at most once: a second start while registered does nothing, and a null
        // listener means no receiver is registered at all.
        if (mReceiver == null && mListener != null) {
            mReceiver = new BroadcastReceiver() {
                final String SYSTEM_DIALOG_REASON_KEY = "reason";
                final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
                final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                        String reason = SecExtraUtil.getStringExtra(intent, SYSTEM_DIALOG_REASON_KEY);
                        // Only the two known reasons reach the listener. A missing reason or any
                        // other value is ignored.
                        if (reason != null && mListener != null) {
                            if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                                // home key
                                mListener.onHomeKeyPressed();
                            } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                                // recent apps
                                mListener.onRecentAppsPressed();
                            }
                        }
                    }
                }
            };

            final IntentFilter mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            mContext.registerReceiver(mReceiver, mFilter);
        }
    }

    public void stop() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
        // Cleared so that a later start can register a new receiver. Calling stop without a prior
        // start does nothing.
        mReceiver = null;
    }

    public interface HomeKeyMonitorListener {
        void onHomeKeyPressed();
        void onRecentAppsPressed();
    }
}
