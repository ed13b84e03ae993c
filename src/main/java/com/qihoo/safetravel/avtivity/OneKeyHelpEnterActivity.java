/*
 * Counts down about five seconds on a round progress view, then opens OneKeyHelpActivity unless
 * the user taps cancel. onCreate posts MSG_START_COUNTER after 300 ms. That message stamps
 * mStartTime and starts MSG_UPDATE_COUNTER, which updateCounter re-posts until the elapsed time
 * reaches mCountDownTime.
 */
package com.qihoo.safetravel.avtivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.qihoo.magic.R;
import com.qihoo.magic.core.DockerActivity;
import com.qihoo.safetravel.report.QdasReport;
import com.qihoo.safetravel.view.RoundProgressbar;

public class OneKeyHelpEnterActivity extends DockerActivity implements View.OnClickListener {
    private static final String TAG = "OneKeyHelpEnterActivity";
    private RoundProgressbar mCountDownView;
    /**
     * Countdown length in ms; (4999 + 1) / 1000 gives the initial label 5.
     */
    private long mCountDownTime = 4999;
    private long mStartTime;
    private final int MSG_UPDATE_COUNTER = 100;
    private final int MSG_START_COUNTER = 101;

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_UPDATE_COUNTER:
                    updateCounter();
                    break;
                case MSG_START_COUNTER:
                    mStartTime = System.currentTimeMillis();
                    mHandler.sendEmptyMessage(MSG_UPDATE_COUNTER);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor("#FF5253");
        setContentView(R.layout.activity_one_key_help_enter);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        mCountDownView = findViewById(R.id.vw_count_down);
        mCountDownView.setText(String.valueOf((mCountDownTime + 1) / 1000));
        mHandler.sendEmptyMessageDelayed(MSG_START_COUNTER, 300);
        QdasReport.reportClick("10000050");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Back is swallowed, so only the cancel button or the end of the countdown closes this screen.
     */
    @Override
    public void onBackPressed() {
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, OneKeyHelpEnterActivity.class);
        context.startActivity(intent);
    }

    private void updateCounter() {
        // Stops the loop once finishing, for example when a MSG_START_COUNTER still queued at
        // cancel time starts an update after finish.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        long curTime = System.currentTimeMillis();
        if (curTime - mStartTime >= mCountDownTime) {
            mCountDownView.setProgress(1);
            mCountDownView.setText("0");
            // Countdown finished: open the help screen
            Intent intent = new Intent(OneKeyHelpEnterActivity.this, OneKeyHelpActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Example at 1200 ms elapsed: progress is 1200/4999 ≈ 0.24, and the remaining 3799 ms
            // gives 3 + 1 = 4. At 0 ms the label is 4 + 1 = 5, and it reads 1 during the last
            // second.
            float percent = (curTime - mStartTime) * 1.0f / mCountDownTime;
            mCountDownView.setProgress(percent);
            String countDownText = String.valueOf((int) ((mCountDownTime - (curTime - mStartTime)) * 1.0 / 1000) + 1);
            mCountDownView.setText(countDownText);
            // Re-posted with no delay, so the view refreshes on every main-looper pass until the
            // time is up.
            mHandler.sendEmptyMessage(MSG_UPDATE_COUNTER);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                QdasReport.reportClick("10000051");
                // Only update messages are removed; the isFinishing check in updateCounter covers
                // a start message that is still queued.
                mHandler.removeMessages(MSG_UPDATE_COUNTER);
                finish();
                break;
            default:
                break;
        }
    }
}
