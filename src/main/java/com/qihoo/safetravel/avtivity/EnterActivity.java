/*
 * Entry screen that records a page view and routes the user onward. A first-time user goes
 * straight to SplashActivity; otherwise SafeMainActivity opens after one second.
 */
package com.qihoo.safetravel.avtivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.magic.R;
import com.qihoo.magic.core.DockerActivity;
import com.qihoo.magic.saferide.Utils;
import com.qihoo.safetravel.report.QdasReport;

public class EnterActivity extends DockerActivity {
    /**
     * Bound to the main looper so the delayed navigation runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor("#FFFFFF");
        setContentView(R.layout.activity_splash);

        QdasReport.reportPV("10000014");

        if (Utils.getIsFirstTimeUse(this)) {
            startActivity(new Intent(this, SplashActivity.class));
            this.finish();
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The check skips navigation if the user has already left this screen during
                    // the one-second wait.
                    if (!EnterActivity.this.isFinishing()) {
                        Intent intent = new Intent(EnterActivity.this, SafeMainActivity.class);
                        startActivity(intent);
                        EnterActivity.this.finish();
                    }
                }
            }, 1000L);
        }
    }
}
