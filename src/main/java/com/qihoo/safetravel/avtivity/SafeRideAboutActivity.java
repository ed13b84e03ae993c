/*
 * Shows the about screen: a fixed version label, three rows that open web pages through a view
 * intent, and a group row that reports a click and then starts the join flow through joinQQGroup.
 * The back icon finishes the activity.
 */
package com.qihoo.safetravel.avtivity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qihoo.magic.R;
import com.qihoo.magic.core.DockerActivity;
import com.qihoo.safetravel.report.QdasReport;
import com.qihoo360.mobilesafe.ui.common.layout.CommonListRow1;

public class SafeRideAboutActivity extends DockerActivity implements View.OnClickListener {

    private static final String sKey = "YOUR_QQ_GROUP_KEY";
    /**
     * joinQQGroup appends the key to this prefix unchanged to build the join URI.
     */
    private static final String sURL = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D";
    private CommonListRow1 mQQGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_ride_about);
        setStatusBarColor(R.color.comm_3B414C);
        findViewById(R.id.iv_back).setOnClickListener(this);
        TextView tvVersion = findViewById(R.id.tv_app_version);
        tvVersion.setText("V2.0.5 1007");
        findViewById(R.id.vw_agreement).setOnClickListener(this);
        findViewById(R.id.vw_privacy).setOnClickListener(this);
        findViewById(R.id.vw_un_registe).setOnClickListener(this);
        mQQGroup = findViewById(R.id.vw_qq_group);
        mQQGroup.setOnClickListener(this);
        mQQGroup.setStatusText("123456789");

    }

    public static synchronized void start(Context context) {
        Intent it = new Intent(context, SafeRideAboutActivity.class);
        context.startActivity(it);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.vw_agreement: {
                gotoUrl("https://travel.example/about/install.html ");
            }
            break;
            case R.id.vw_privacy: {
                gotoUrl("https://travel.example/about/privacy.html ");
            }
            break;
            case R.id.vw_un_registe: {
                gotoUrl("http://account.example/cancel/wap");
            }
            break;
            case R.id.vw_qq_group: {
                // The click is reported before the join attempt, so it counts even when
                // joinQQGroup returns false.
                QdasReport.reportClick("10000076");
                joinQQGroup(sKey);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Starts the QQ client's join-group flow for the group with the given key.
     *
     * @param key group key
     * @return true if the intent was started, false otherwise
     */
    private boolean joinQQGroup(String key) {
        Intent intent = new Intent();
        // The intent carries only the URI and no action; any exception from startActivity, such as
        // no app able to handle it, is caught and turned into false.
        intent.setData(Uri.parse(sURL+key));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void gotoUrl(String url) {
        Uri content_url = Uri.parse(url);
        // ACTION_VIEW lets the system pick an app for the URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
        startActivity(intent);
    }
}
