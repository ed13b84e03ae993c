/*
 * Lists permission rows, each with a button that asks PermissionRequester for one permission id,
 * and hides the rows whose id isRomAdapted reports as false. Opening the screen clears the
 * should_show_keep_alive_red_dot preference. onResume re-checks every id on each return. Rows are
 * only ever hidden here and never shown again.
 */
package com.qihoo.safetravel.avtivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.qihoo.magic.R;
import com.qihoo.magic.core.DockerActivity;
import com.qihoo.magic.logcat.LogUtils;
import com.qihoo.magic.saferide.PermissionRequester;
import com.qihoo.safetravel.report.QdasReport;
import com.qihoo360.mobilesafe.ipcpref.Pref;

public class PermissionSettingActivity extends DockerActivity implements View.OnClickListener {

    private static final String TAG = PermissionSettingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_setting);
        setStatusBarColor(R.color.comm_3B414C);
        findViewById(R.id.iv_back).setOnClickListener(this);
        // Cleared as soon as the screen opens, whatever the user does next.
        Pref.setBoolean("should_show_keep_alive_red_dot", false);


        findViewById(R.id.tv_auto_start_request).setOnClickListener(this);
        findViewById(R.id.tv_background_request).setOnClickListener(this);
        findViewById(R.id.tv_notification_request).setOnClickListener(this);
        findViewById(R.id.tv_location_request).setOnClickListener(this);
        findViewById(R.id.tv_read_contacts_request).setOnClickListener(this);
        findViewById(R.id.tv_send_sms_request).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setSettingState();
    }

    public static synchronized void start(Context context) {
        Intent it = new Intent(context, PermissionSettingActivity.class);
        context.startActivity(it);
    }

    @Override
    public void onClick(View v) {
        // Each button passes the same id that setSettingState checks for its row, with true as the
        // second argument; only the first two rows also report a page view.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_auto_start_request:
                QdasReport.reportPV("10000040");
                PermissionRequester.getInstance().requestPermission(11, true);
                break;
            case R.id.tv_background_request:
                QdasReport.reportPV("10000039");
                PermissionRequester.getInstance().requestPermission(12, true);
                break;
            case R.id.tv_notification_request:
                PermissionRequester.getInstance().requestPermission(28, true);
                break;
            case R.id.tv_location_request:
                PermissionRequester.getInstance().requestPermission(19, true);
                break;
            case R.id.tv_read_contacts_request:
                PermissionRequester.getInstance().requestPermission(3, true);
                break;
            case R.id.tv_send_sms_request:
                PermissionRequester.getInstance().requestPermission(1, true);
                break;
            default:
                break;
        }
    }

    /**
     * Asks isRomAdapted for all six ids, logs the results and hides each row whose answer is
     * false. Nothing makes a row visible again, so a row hidden once stays hidden for this
     * instance.
     */
    private void setSettingState() {
        boolean isAutoStartAdapted = PermissionRequester.getInstance().isRomAdapted(11);
        boolean isBackgroundAdapted = PermissionRequester.getInstance().isRomAdapted(12);
        boolean isNotificationAdapted = PermissionRequester.getInstance().isRomAdapted(28);
        boolean isLocationAdapted = PermissionRequester.getInstance().isRomAdapted(19);
        boolean isContactsAdapted = PermissionRequester.getInstance().isRomAdapted(3);
        boolean isSmsAdapted = PermissionRequester.getInstance().isRomAdapted(1);

        LogUtils.p(TAG, "isAutoStartAdapted: " + isAutoStartAdapted + ", isBackgroundAdapted: " + isBackgroundAdapted + ", "
                + "isNotificationAdapted: " + isNotificationAdapted + ", isLocationAdapted: " + isLocationAdapted + ", "
                + "isContactsAdapted: " + isContactsAdapted + ", isSmsAdapted: " + isSmsAdapted);

        if (!isAutoStartAdapted) {
            findViewById(R.id.rlt_auto_start).setVisibility(View.GONE);
        }
        if (!isBackgroundAdapted) {
            findViewById(R.id.rlt_background).setVisibility(View.GONE);
        }
        if (!isNotificationAdapted) {
            findViewById(R.id.rlt_notification).setVisibility(View.GONE);
        }
        if (!isLocationAdapted) {
            findViewById(R.id.rlt_location).setVisibility(View.GONE);
        }
        if (!isContactsAdapted) {
            findViewById(R.id.rlt_read_contacts).setVisibility(View.GONE);
        }
        if (!isSmsAdapted) {
            findViewById(R.id.rlt_send_sms).setVisibility(View.GONE);
        }
    }
}
