/*
 * Completes a place recorded by WifiLocRec once a location fix arrives. Coordinates and address
 * are written into the pending place, which is logged as JSON before the history is saved.
 * Clearing pendingLoc afterwards makes later fixes delivered to this listener do nothing until
 * another place is pending.
 */
package com.qihoo.srautosdk;

import android.os.Bundle;
import android.util.Log;

import com.norbelix.mobile.lbs.location.IQHLocationListener;
import com.norbelix.mobile.lbs.location.QHLocation;

final class WifiLocationCallback implements IQHLocationListener {
    private WifiLocRec wifiLoc;

    WifiLocationCallback(WifiLocRec locRec){
        this.wifiLoc = locRec;
    }

    @Override
    public void onReceiveLocation(QHLocation location) {
        // pendingLoc is the same object that WifiLocRec added to locHistory, so these writes
        // update the stored entry before saveHistory runs.
        if (wifiLoc.pendingLoc != null) {
            wifiLoc.pendingLoc.lat = location.getLatitude();
            wifiLoc.pendingLoc.lng = location.getLongitude();
            wifiLoc.pendingLoc.name = location.getAddrStr();

            String locJson = wifiLoc.pendingLoc.toJson().toString();
            wifiLoc.logger.write(locJson);
            Log.d(WifiLocRec.TAG, locJson);

            wifiLoc.saveHistory();
            wifiLoc.pendingLoc = null;
        }
    }

    @Override
    public void onLocationError(int error) {
        // An error is only logged; pendingLoc stays set for a later fix.
        Log.d(WifiLocRec.TAG,  "onLocationError:" + error);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
