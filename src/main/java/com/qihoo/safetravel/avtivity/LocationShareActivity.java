/*
 * Starts a location client in onCreate that delivers a fix every 10 s on the main thread, and
 * stops it in onDestroy. Only the latest fix is kept, and it is what a tap on the bottom bar
 * shares by SMS.
 */
package com.qihoo.safetravel.avtivity;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.norbelix.mobile.lbs.location.IQHLocationListener;
import com.norbelix.mobile.lbs.location.QHLocation;
import com.norbelix.mobile.lbs.location.QHLocationClientOption;
import com.norbelix.mobile.lbs.location.QHLocationManager;
import com.qihoo.magic.R;
import com.qihoo.magic.core.DockerActivity;
import com.qihoo.magic.saferide.util.SendMsgUtil;

/**
 * Location sharing before any family member has been added: the screen follows this device's
 * position, and the bottom bar opens the SMS app with a short link to it.
 */
public class LocationShareActivity extends DockerActivity implements View.OnClickListener, IQHLocationListener {
    private QHLocationManager mLocationClient;
    /**
     * Null until the first fix arrives, and sharing is refused until then.
     */
    private QHLocation mLastLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saferide_activity_location_share);
        setStatusBarColor(R.color.comm_3B414C);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.ll_bottombar).setOnClickListener(this);
        QHLocationClientOption option = new QHLocationClientOption();
        option.setInterval(10 * 1000);
        // The manager is initialised with the application context before makeInstance is called.
        QHLocationManager.init(getApplicationContext());
        mLocationClient = QHLocationManager.makeInstance(this);
        // Callbacks arrive on the main looper, so mLastLocation is written and read on the UI
        // thread without locking.
        mLocationClient.requestLocationUpdates(option, this, Looper.getMainLooper());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates are removed before the client is destroyed.
        mLocationClient.removeUpdates(this);
        mLocationClient.destroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_bottombar:
                if (mLastLocation == null) {
                    Toast.makeText(this, R.string.saferide_ride_share_no_position, Toast.LENGTH_SHORT).show();
                } else {
                    SendMsgUtil.tryToSendMsgInSMS(this, mLastLocation);
                }
                break;
        }
    }

    @Override
    public void onReceiveLocation(QHLocation location) {
        // Each fix replaces the last; only the latest is shared.
        mLastLocation = location;
    }

    @Override
    public void onLocationError(int errorCode) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
