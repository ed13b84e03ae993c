/*
 * onCreate draws both switches from RemindSettingConfig, then reconciles each type with the
 * server, either reading it back or sending the local settings. A SetRemindActivity result sends
 * that type again.
 */
package com.qihoo.safetravel.avtivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.qihoo.magic.R;
import com.qihoo.magic.core.DockerActivity;
import com.qihoo.safetravel.location.RemindSettingConfig;
import com.qihoo.safetravel.net.bean.UserRemindSetBean;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.RequestFailure;
import com.qihoo.safetravel.presenter.UserPre;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The two location reminders, leaving work (setType 1) and reaching home (2): each row shows its
 * switch and opens SetRemindActivity. A reminder that SetRemindActivity committed (its commit flag
 * cleared) is sent to the app API (setRemind), whose reminders tell the chosen family; one already
 * sent is read back from it (getRemind) into RemindSettingConfig, and update_setremind_info tells
 * an open SetRemindActivity to show it again.
 */
public class LocationRemindActivity extends DockerActivity implements View.OnClickListener {
    /**
     * Makes the setRemind and getRemind calls, whose replies come back through HttpCallback.
     */
    private final UserPre mUserPre = new UserPre();
    private ImageView mOffWorkState;
    private ImageView mReachHomeState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saferide_activity_loacation_remind);
        setStatusBarColor(R.color.comm_3B414C);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.off_work).setOnClickListener(this);
        findViewById(R.id.reachhome).setOnClickListener(this);
        mOffWorkState = (ImageView) findViewById(R.id.offwork_state);
        mReachHomeState = (ImageView) findViewById(R.id.reachhome_state);
        // Drawn from local settings first; fetchRemind draws them again once the server answers.
        showStates();
        // A true commit flag means the server already holds the local settings, so they are read
        // back; false means local changes are still pending, so they are sent.
        for (int type = 1; type <= 2; type++) {
            if (RemindSettingConfig.getCommitSetRemindState(type)) {
                fetchRemind(type);
            } else {
                commitRemind(type);
            }
        }
    }

    private void showStates() {
        mOffWorkState.setImageResource(RemindSettingConfig.getRemindState(1) ? R.drawable.icon_switch_on : R.drawable.icon_switch_off);
        mReachHomeState.setImageResource(RemindSettingConfig.getRemindState(2) ? R.drawable.icon_switch_on : R.drawable.icon_switch_off);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.off_work:
            case R.id.reachhome:
                int type = v.getId() == R.id.off_work ? 1 : 2;
                Intent intent = new Intent(this, SetRemindActivity.class);
                intent.putExtra(SetRemindActivity.SET_TYPE, type);
                // The request code is the type, so onActivityResult can match it against the
                // result code.
                startActivityForResult(intent, type);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SetRemindActivity answers its type once it has committed the settings
        if (resultCode == requestCode) {
            commitRemind(requestCode);
        }
        // Redrawn in every case, since the switch may have changed even without a commit.
        showStates();
    }

    private void commitRemind(final int type) {
        // Stored as "longitude,latitude", so xy[0] is the longitude.
        String[] xy = RemindSettingConfig.getRemindAddressXY(type).split(",");
        String contacts = RemindSettingConfig.getRemindContacts(type);
        HashMap<String, Object> param = new HashMap<>();
        param.put("type", String.valueOf(type));
        param.put("stat", RemindSettingConfig.getRemindState(type) ? "1" : "0");
        param.put("longitude", xy[0]);
        param.put("latitude", xy[1]);
        param.put("addr", RemindSettingConfig.getRemindAddress(type));
        // Only the digits are sent: "500米" becomes "500", and fetchRemind adds the suffix back.
        param.put("range", RemindSettingConfig.getRemindArea(type).replaceAll("\\D", ""));
        param.put("duration", RemindSettingConfig.getRemindTimeLimit(type));
        // The contacts are stored as a JSON array, which Gson reads into a List; a missing entry
        // is sent as an empty list.
        param.put("reminder", contacts == null ? new ArrayList<String>() : new Gson().fromJson(contacts, List.class));
        mUserPre.setRemind(param, new HttpCallback<UserRemindSetBean>() {
            @Override
            public void onResponse(UserRemindSetBean response, String msg, int responseCode) {
                // Only code 0 marks the type committed; otherwise the flag stays false and the
                // next onCreate sends it again.
                if (responseCode == 0) {
                    RemindSettingConfig.setCommitSetRemindState(type, true);
                }
            }

            @Override
            public void onFailure(RequestFailure errorType, Exception exception) {
            }
        });
    }

    private void fetchRemind(final int type) {
        mUserPre.getRemind(String.valueOf(type), new HttpCallback<UserRemindSetBean>() {
            @Override
            public void onResponse(UserRemindSetBean bean, String msg, int responseCode) {
                // a reminder never sent, or changed here meanwhile, is left as it is
                if (responseCode != 0 || bean == null || TextUtils.isEmpty(bean.stat)
                        || !RemindSettingConfig.getCommitSetRemindState(type)) {
                    return;
                }
                // Rebuilt in the same "longitude,latitude" form that commitRemind splits.
                String xy = bean.longitude + "," + bean.latitude;
                // A null reminder list is stored as "[]", so later reads always find an array.
                String contacts = new Gson().toJson(bean.reminder == null ? new String[0] : bean.reminder);
                if (type == 1) {
                    RemindSettingConfig.setOffWorkState("1".equals(bean.stat));
                    RemindSettingConfig.setOffWorkRemindAddress(bean.addr);
                    RemindSettingConfig.setOffWorkRemindAddressXY(xy);
                    RemindSettingConfig.setOffWorkRemindAreaValue(bean.range + "米");
                    RemindSettingConfig.setOffWorkRemindTimeLimit(bean.duration);
                } else {
                    RemindSettingConfig.setReachHomeState("1".equals(bean.stat));
                    RemindSettingConfig.setRechHomeRemindAddress(bean.addr);
                    RemindSettingConfig.setRechHomeRemindAddressXY(xy);
                    RemindSettingConfig.setRechHomeRemindAreaValue(bean.range + "米");
                    RemindSettingConfig.setRechHomeRemindTimeLimit(bean.duration);
                }
                RemindSettingConfig.setRemindContacts(contacts, type);
                showStates();
                // Only receivers holding this package's IPC permission get the broadcast.
                sendBroadcast(new Intent("update_setremind_info"), getPackageName() + ".permissions.IPC_BROADCAST");
            }

            @Override
            public void onFailure(RequestFailure errorType, Exception exception) {
            }
        });
    }
}
