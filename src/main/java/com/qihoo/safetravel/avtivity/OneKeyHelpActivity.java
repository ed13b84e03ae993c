/*
 * Runs the help screen: it starts location updates and, once a fix arrives and the first-run panel
 * is gone, hands the latest location to SendMsgUtil.tryToSendMsgInApp and shows the outcome.
 * Location callbacks fill mLastLocation and trigger sendMsg. sendMsg arms a 6-second failure check
 * and passes two PendingIntents along. The shared BroadcastReceiver answers the sent and delivered
 * broadcasts by cancelling that check and updating the result row. The flags needSendMsg,
 * sendMsgSuccess and startSendMeg are shared by these paths, all of which run on the main thread.
 * onCreate must build the views and handler before the PendingIntents and receiver, and those
 * before any send.
 */
package com.qihoo.safetravel.avtivity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

import com.qihoo.magic.R;
import com.qihoo.magic.core.DockerActivity;
import com.qihoo.magic.saferide.PermissionRequester;
import com.qihoo.magic.saferide.util.PhoneUtil;
import com.qihoo.magic.saferide.util.SendMsgUtil;
import com.qihoo.safetravel.view.ConnectSetPanel;
import com.qihoo.safetravel.view.SmsRequestDialog;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.norbelix.mobile.lbs.location.IQHLocationListener;
import com.norbelix.mobile.lbs.location.QHLocation;
import com.norbelix.mobile.lbs.location.QHLocationClientOption;
import com.norbelix.mobile.lbs.location.QHLocationManager;

public class OneKeyHelpActivity extends DockerActivity implements View.OnClickListener {

    private static final String TAG = OneKeyHelpActivity.class.getSimpleName();
    private TextView sendMsgAgain;
    private TextView sendMsgFirst;
    private Context mContext;
    private TextView locationing;
    private PendingIntent sendIntent;
    private PendingIntent backIntent;
    /**
     * Guards against overlapping sends: sendMsg clears it, and only the receiver or the failure
     * check sets it back, so taps during a pending send do nothing.
     */
    private boolean needSendMsg = true;
    /**
     * Starts true; sendMsg sets it false and only a RESULT_OK broadcast sets it true again, which
     * is what the 6-second check reads.
     */
    private boolean sendMsgSuccess = true;
    private RelativeLayout callPolice;
    private RelativeLayout callHer;
    private RelativeLayout call120;
    private RelativeLayout call122;
    private RelativeLayout sendSmsSuccess;
    private TextView sendMsgResult;

    private QHLocation mLastLocation;
    public static final String FIRST_IN = "first_in_sos";

    /**
     * True only on the very first launch; while true, location fixes show the first-run panel
     * instead of sending, until tv_first_submit clears it.
     */
    private boolean isFirstIn;
    private RelativeLayout firstShow;
    private ConnectSetPanel connectSetPanel;
    private ViewStub setConnector;
    private QHLocationManager mLocationClient;
    private BroadcastReceiver broadcastReceiver;
    private static final String EXTRA_SMS_TOKEN = "sms_token";
    /**
     * Random for each activity instance and put into both PendingIntents, so the receiver can drop
     * broadcasts that lack this instance's token.
     */
    private final String mSmsToken = UUID.randomUUID().toString();
    /**
     * Set only when onPause removed updates, so onResume re-requests them after a real pause but
     * not on the first resume, where getLocation already asked.
     */
    private boolean locationPaused;

    private Handler handler;
    private Runnable sendMsgCallback;
    /**
     * Makes the automatic send happen once: the first fix after the first-run panel is gone sends,
     * and later fixes only update mLastLocation.
     */
    private boolean startSendMeg = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_key_go_help);
        setStatusBarColor(R.color.comm_3B414C);
        // The flag is read and then set false at once, so only the first launch ever sees true;
        // later launches go straight to automatic sending.
        isFirstIn = Pref.getBoolean(FIRST_IN, true);
        Pref.setBoolean(FIRST_IN, false);
        initView();
        // initSendPend builds the receiver that initRecive reuses, so the two must stay in this
        // order and after initView, which sets mContext.
        initSendPend();
        initRecive();
        tryShowSmsDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (locationPaused && mLocationClient != null) {
            locationPaused = false;
            try {
                // Uses the same options as getLocation: a 10 000 ms interval with address lookup.
                QHLocationClientOption option = new QHLocationClientOption();
                option.setInterval(10 * 1000);
                option.setNeedAddress(true);
                mLocationClient.requestLocationUpdates(option, locationListener, Looper.getMainLooper());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initView() {
        // Set first because initSendPend, initRecive and sendMsg all read mContext.
        mContext = this;
        sendMsgAgain = findViewById(R.id.tv_submit);
        sendMsgAgain.setOnClickListener(this);
        callPolice = findViewById(R.id.rl_call_police);
        callHer = findViewById(R.id.rl_call_her);
        callPolice.setOnClickListener(this);
        callHer.setOnClickListener(this);
        firstShow = findViewById(R.id.rl_first_show_panel);
        sendMsgResult = findViewById(R.id.tv_send_msg_unsuccess);
        setConnector = findViewById(R.id.vs_connector);
        sendSmsSuccess = findViewById(R.id.rl_send_msg);
        locationing = findViewById(R.id.tv_location);
        findViewById(R.id.set_back).setOnClickListener(this);
        call122 = findViewById(R.id.rl_call_122);
        sendMsgFirst = findViewById(R.id.tv_first_submit);
        sendMsgFirst.setOnClickListener(this);
        call120 = findViewById(R.id.rl_call_120);
        connectSetPanel = new ConnectSetPanel(setConnector, this);
        call122.setOnClickListener(this);
        call120.setOnClickListener(this);
        // Bound to the thread running onCreate, so the failure check and the error updates run on
        // the main thread.
        handler = new Handler();
        if (isFirstIn) {
            firstShow.setVisibility(View.VISIBLE);
        }
        // getLocation is called whether or not the permission is already held; the request is only
        // asked for, not awaited.
        if (!PermissionRequester.getInstance().hasPermission(41)) {
            PermissionRequester.getInstance().requestPermission(41);
            getLocation();
        } else {
            getLocation();
        }
    }

    private void getLocation() {
        try {
            QHLocationClientOption option = new QHLocationClientOption();
            option.setInterval(10 * 1000);
            option.setNeedAddress(true);
            // The manager is initialised with the application context before an instance is made;
            // a failure is only printed, which is why onPause, onResume and onDestroy check
            // mLocationClient for null.
            QHLocationManager.init(getApplicationContext());
            mLocationClient = QHLocationManager.makeInstance(this);
            mLocationClient.requestLocationUpdates(option, locationListener, Looper.getMainLooper());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates stop here and onResume requests them again.
        if (mLocationClient != null) {
            mLocationClient.removeUpdates(locationListener);
            locationPaused = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocationClient != null)
            mLocationClient.destroy();
        // One unregister call removes the receiver from both filters it was registered with in
        // initSendPend and initRecive.
        if (broadcastReceiver != null && mContext != null)
            mContext.unregisterReceiver(broadcastReceiver);
    }


    /**
     * Without permission 1 it requests it and shows the failure text at once. With it, a send
     * starts only if none is pending: the progress row shows, a failure check is scheduled 6000 ms
     * ahead, and SendMsgUtil gets mLastLocation and both PendingIntents. Every caller shown here
     * has a non-null mLastLocation.
     */
    public void sendMsg() {
        boolean hasPermission = PermissionRequester.getInstance().hasPermission(1);
        if (hasPermission) {
            sendMsgSuccess = false;
            if (needSendMsg) {
                needSendMsg = false;
                // Built once and reused, so removeCallbacks in the receiver cancels exactly the
                // pending check.
                if (sendMsgCallback == null) {
                    // Reports failure if no send result has arrived in time
                    sendMsgCallback = new Runnable() {
                        @Override
                        public void run() {
                            if (!sendMsgSuccess && locationing != null) {
                                needSendMsg = true;
                                locationing.setVisibility(View.GONE);
                                sendSmsSuccess.setVisibility(View.VISIBLE);
                                sendMsgResult.setText(R.string.send_msg_unsuccess);
                            }
                        }
                    };
                }
                // Example: with a send at t=0 and no RESULT_OK by t=6 s, sendMsgSuccess is still
                // false, so the runnable re-enables sending and shows the failure text.
                handler.postDelayed(sendMsgCallback, 1000 * 6);
                locationing.setVisibility(View.VISIBLE);
                sendSmsSuccess.setVisibility(View.GONE);
                SendMsgUtil.tryToSendMsgInApp(mContext, mLastLocation, sendIntent, backIntent);
            }
        } else {
            PermissionRequester.getInstance().requestPermission(1);
            locationing.setVisibility(View.GONE);
            sendSmsSuccess.setVisibility(View.VISIBLE);
            sendMsgResult.setText(R.string.send_msg_unsuccess);
        }

    }

    private IQHLocationListener locationListener = new IQHLocationListener() {
        @Override
        public void onReceiveLocation(QHLocation qhLocation) {
            // Each fix replaces the stored location, so a later manual send uses the newest one.
            mLastLocation = qhLocation;
            if (isFirstIn) {
                firstShow.setVisibility(View.VISIBLE);
            } else {
                // Cleared after the call; the click handler also clears it when it sends first.
                if (startSendMeg) {
                    sendMsg();
                    startSendMeg = false;
                }
            }
        }

        @Override
        public void onLocationError(int i) {
            // Errors are ignored during first run; the posted runnable changes the views after
            // this callback returns.
            if (!isFirstIn && handler != null && !isFinishing()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        locationing.setVisibility(View.GONE);
                        sendSmsSuccess.setVisibility(View.VISIBLE);
                        sendMsgResult.setText(R.string.location_unsuccess);
                    }
                });
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }
    };

    public void initSendPend() {
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Both sent and delivered broadcasts arrive here; any without this instance's
                    // token is dropped before any state changes.
                    if (intent == null || !mSmsToken.equals(intent.getStringExtra(EXTRA_SMS_TOKEN))) {
                        return;
                    }
                    // Any matching result, whether success, error or another code, re-enables
                    // sending.
                    needSendMsg = true;
                    switch (getResultCode()) {
                        // RESULT_OK from either broadcast shows the toast, cancels the failure
                        // check and marks success.
                        case Activity.RESULT_OK:
                            Toast.makeText(mContext, R.string.send_msg_success, Toast.LENGTH_SHORT).show();
                            handler.removeCallbacks(sendMsgCallback);
                            sendMsgSuccess = true;
                            if (locationing != null) {
                                locationing.setVisibility(View.GONE);
                                sendSmsSuccess.setVisibility(View.VISIBLE);
                                sendMsgResult.setText(R.string.has_send_msg_to_your_connector);
                            }

                            break;
                        // These three errors cancel the check and show failure at once; any other
                        // code falls to default, so the 6-second check reports failure instead.
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            handler.removeCallbacks(sendMsgCallback);
                            if (locationing != null) {
                                locationing.setVisibility(View.GONE);
                                sendSmsSuccess.setVisibility(View.VISIBLE);
                                sendMsgResult.setText(R.string.send_msg_unsuccess);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }

        try {
            Intent intent = new Intent("SENT_SMS_ACTION");
            // Limiting the intent to this package and adding the token lets onReceive match only
            // its own broadcasts.
            intent.setPackage(mContext.getPackageName());
            intent.putExtra(EXTRA_SMS_TOKEN, mSmsToken);
            // Both PendingIntents use request code 0. They stay distinct only because
            // their action strings differ.
            sendIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Registered on the activity itself, which is why onDestroy unregisters it.
            mContext.registerReceiver(broadcastReceiver, new IntentFilter("SENT_SMS_ACTION"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initRecive() {
        try {
            Intent intent2 = new Intent("DELIVERED_SMS_ACTION");
            intent2.setPackage(mContext.getPackageName());
            intent2.putExtra(EXTRA_SMS_TOKEN, mSmsToken);
            backIntent = PendingIntent.getBroadcast(mContext, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
            mContext.registerReceiver(broadcastReceiver, new IntentFilter("DELIVERED_SMS_ACTION"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_back:
                finish();
                break;
            case R.id.tv_first_submit:
                // Dismissing the panel ends first-run mode for this instance. With a location
                // already known it sends now and stops the listener from sending again; otherwise
                // the next fix sends.
                isFirstIn = false;
                firstShow.setVisibility(View.GONE);
                if (mLastLocation != null) {
                    startSendMeg = false;
                    sendMsg();
                }
                break;
            case R.id.tv_submit:
                // A manual resend needs a stored fix, so a tap before the first fix does nothing.
                if (mLastLocation != null)
                    sendMsg();
                break;
            case R.id.rl_call_120:
                PhoneUtil.call(this, "120");
                break;
            case R.id.rl_call_122:
                PhoneUtil.call(this, "122");
                break;
            case R.id.rl_call_her:
                // When callQuickConnector returns false, the contact setup panel opens instead.
                boolean res = PhoneUtil.callQuickConnector(this);
                if (!res) {
                    connectSetPanel.show();
                }
                break;
            case R.id.rl_call_police:
                PhoneUtil.call(this, "110");
            default:
                break;
        }
    }

    private void tryShowSmsDialog() {
        // The dialog appears only where isRomAdapted(1) is true and permission 1 is not yet held.
        if (PermissionRequester.getInstance().isRomAdapted(1) && !PermissionRequester.getInstance().hasPermission(1)) {
            SmsRequestDialog.showDialog(OneKeyHelpActivity.this);
        }
    }
}
