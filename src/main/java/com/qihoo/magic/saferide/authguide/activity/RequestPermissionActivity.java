/*
 * Shows a transparent, title-less activity that requests one or more permissions described by
 * intent extras and reports the outcome by broadcast. onCreate reads the extras and picks a path.
 * When both arrays are non-empty, it requests them all at once. Otherwise, for a single permission
 * string, it opens the system settings screen for the two special codes or requests the runtime
 * permission, and registers a receiver that can close it. onRequestPermissionsResult and
 * onActivityResult each broadcast through SdkEnv.broadcastProxy and finish. onDestroy clears the
 * showing flag in preferences and broadcasts the action_start_request_auth_in_queue action.
 */
package com.qihoo.magic.saferide.authguide.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Window;

import com.qihoo360.mobilesafe.authguidelib.env.SdkEnv;
import com.qihoo360.mobilesafe.authguidelib.pref.AuthGuidePrefWrapper;
import com.qihoo360.mobilesafe.authguidelib.romadapter.rom.Rom;
import com.qihoo360.mobilesafe.authguidelib.romadapter.utils.PermissionUtils;
import com.qihoo360.mobilesafe.authguidelib.utils.LogUtils;

public class RequestPermissionActivity extends Activity {
    public static final String TAG = SdkEnv.TAG;
    private static final String ACTION_FINISH_REQUEST_PERMISSION_ACTIVITY = "action_finish_request_permission_activity";
    /**
     * Holds this activity itself; the batch path calls requestPermissions through it.
     */
    private Activity mContext;
    private boolean isViewCreated = false;
    /**
     * Set only on the single-permission path, so a result from the batch path reports 0 as its
     * auth_code.
     */
    private int authCode = 0;
    private boolean mReceiverRegistered;
    /**
     * Taken from the launching intent and passed back unchanged in the ACTION_REQUEST_AUTH_RESULT
     * broadcast.
     */
    int[] authCodeRecordArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content is added, and the fully
        // transparent background leaves only the system dialog or settings screen visible.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        super.onCreate(savedInstanceState);
        mContext = this;
        LogUtils.logDebug(TAG, "RequestPermissionActivity.onCreate()");

        Intent intent = this.getIntent();

        try {
            // Paired with setRequestActivityDestory in onDestroy, so the preference reflects
            // whether this activity is on screen.
            AuthGuidePrefWrapper.setActivityShow();
            // Read into a local; the field of the same name is assigned from it only on the
            // single-permission path further down.
            int authCode = intent.getIntExtra("auth_code", 0);

            int request_code = intent.getIntExtra("request_code", 0);
            String perms_string = intent.getStringExtra("perm_string");
            String perms_group_string = intent.getStringExtra("perm_group_string");
            String[] perms_string_array = intent.getStringArrayExtra("perm_string_array");
            String[] perms_group_array = intent.getStringArrayExtra("perm_group_array");
            authCodeRecordArray = intent.getIntArrayExtra("auth_code_record_array");
            AuthGuidePrefWrapper.setRequestActivityShowingCode(authCode);
            if (SdkEnv.DEBUG) {
                LogUtils.logDebug(TAG, "req  code   " + request_code);
                LogUtils.logDebug(TAG, "auth code   " + authCode);
                LogUtils.logDebug(TAG, "perm string " + perms_string);
                LogUtils.logDebug(TAG, "perm group string " + perms_group_string);
                LogUtils.logDebug(TAG, "authCode record array " + (authCodeRecordArray == null ? "null" : authCodeRecordArray.length));
            }
            if (isViewCreated) {
                LogUtils.logDebug(TAG, "already show request dialog and return");
                if (!isFinishing()) {
                    finish();
                }
                return;
            }

            // Batch path: runs only when both the permission array and the group array are
            // non-null and non-empty.
            if (perms_string_array != null && perms_string_array.length != 0 && perms_group_array != null && perms_group_array.length != 0) {

                if (Build.VERSION.SDK_INT >= 23) {
                    // for sdk >= 23
                    mContext.requestPermissions(perms_string_array, request_code);
                }
                // Every group gets the same current time as its last-shown stamp, even when the
                // API level skipped the request.
                for (String perm_group : perms_group_array) {
                    AuthGuidePrefWrapper.setRequestPermGroupDialogLastShow(perm_group, System.currentTimeMillis());
                }

                isViewCreated = true;
            } else {

                this.authCode = authCode;

                // 66 requests the overlay permission, 71 the write-settings permission
                if (!TextUtils.isEmpty(perms_string) && (!TextUtils.isEmpty(perms_group_string) || authCode == 66 || authCode == 71)) {

                    if (Build.VERSION.SDK_INT >= 23) {
                        // for sdk >= 23
                        LogUtils.logDebug(TAG, "sdk >= 23 and request auth");
                        if (authCode == 66) {

                            Intent req_intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            req_intent.setData(Uri.parse("package:" + getPackageName()));
                            // The request code equals the auth code, so onActivityResult can tell
                            // the two settings screens apart by request code alone.
                            startActivityForResult(req_intent, 66);
                        } else if (authCode == 71) {

                            Intent req_intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            req_intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(req_intent, 71);
                        } else {

                            // Wraps the single permission in a one-element array; its result
                            // arrives in onRequestPermissionsResult with the caller's
                            // request_code.
                            PermissionUtils.invokeRequestPermissions(this, new String[]{perms_string}, request_code);

                            AuthGuidePrefWrapper.setRequestPermGroupDialogLastShow(perms_group_string, System.currentTimeMillis());
                        }
                        isViewCreated = true;
                    }
                    // Registered whatever the API level, so a broadcast of the finish action can
                    // close the activity; mReceiverRegistered records this for onDestroy.
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(ACTION_FINISH_REQUEST_PERMISSION_ACTIVITY);
                    registerReceiver(closedActivityReceiver, filter);
                    mReceiverRegistered = true;
                } else {
                    LogUtils.logDebug(TAG, "perm string null and finish");
                    finish();
                }
            }
        } catch (Exception e) {
            // Any exception is only logged, and the activity then stays open until touched or told
            // to finish.
            LogUtils.logError(TAG, e.getMessage(), e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent paramMotionEvent) {
        // A touch anywhere on the transparent window closes it; the isFinishing check avoids
        // finishing twice.
        if (!isFinishing()) {
            finish();
        }
        return false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        LogUtils.logDebug(TAG, "RequestPermissionActivity.onPostResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.logDebug(TAG, "RequestPermissionActivity.onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.logDebug(TAG, "RequestPermissionActivity.onStop()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.logDebug(TAG, "RequestPermissionActivity.onDestroy()");
        AuthGuidePrefWrapper.setRequestActivityDestory();
        // Unregisters only what onCreate registered, because unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        if (mReceiverRegistered) {
            unregisterReceiver(closedActivityReceiver);
        }

        // Sent on every destroy, whichever path ran and whether or not a result was reported.
        Intent illegalState = new Intent("action_start_request_auth_in_queue");

        sendAuthBroadcast(illegalState);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtils.logDebug(TAG, "RequestPermissionActivity.onRequestPermissionsResult()");
        // With empty arrays nothing is broadcast, and the method only reaches the finish at the
        // end.
        if (permissions.length > 0 && grantResults.length > 0) {
            if (SdkEnv.DEBUG) {
                LogUtils.logDebug(TAG, "request code " + requestCode + " permission "
                        + permissions[0] + " result " + grantResults[0] + " auth code " + this.authCode);
            }
            try {

                String perm = permissions[0];

                // Only a permission that an auth code stands for is reported.
                if (!Rom.codePermMap.containsValue(perm)) {
                    finish();
                    return;
                }

                Intent data = new Intent("ACTION_REQUEST_AUTH_RESULT");
                // auth_code and auth_is_granted are added only for a single permission; with two
                // or more, receivers get just the request code and the permission and result
                // arrays.
                if (permissions.length == 1) {
                    /**
                     * only for single permission
                     */
                    data.putExtra("auth_code", authCode);
                    // True only when the first result equals PERMISSION_GRANTED; PERMISSION_DENIED
                    // gives false.
                    data.putExtra("auth_is_granted", grantResults[0] != PackageManager.PERMISSION_GRANTED ? false : true);
                }
                data.putExtra("request_code", requestCode);
                data.putExtra("permissions", permissions);
                data.putExtra("grant_results", grantResults);
                data.putExtra("auth_code_record_array", authCodeRecordArray);

                sendAuthBroadcast(data);
            } catch (Exception e) {
                LogUtils.logError(TAG, e.getMessage(), e);
            }
        }
        // Reached after a broadcast, after an exception, and when the arrays were empty; only the
        // early return above skips it.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.logDebug(TAG, "RequestPermissionActivity.onActivityResult()");
        try {
            // The broadcast carries only the auth code; resultCode and data are not forwarded.
            // Request codes other than 66 and 71 send nothing and do not finish here.
            Intent authData = new Intent("action_spec_auth_request_result");
            switch (requestCode) {
                case 66:
                    authData.putExtra("auth_code", 66);
                    sendAuthBroadcast(authData);
                    finish();
                    break;
                case 71:
                    authData.putExtra("auth_code", 71);
                    sendAuthBroadcast(authData);
                    finish();
                    break;
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, e.getMessage(), e);
        }
    }

    private void sendAuthBroadcast(Intent data) {
        // Without a proxy the broadcast is silently dropped; it is sent with SdkEnv.context rather
        // than this activity.
        if (SdkEnv.broadcastProxy != null) {
            SdkEnv.broadcastProxy.sendBroadcast(SdkEnv.context, data);
        }
    }

    /**
     * Finishes the activity when an ACTION_FINISH_REQUEST_PERMISSION_ACTIVITY broadcast arrives;
     * it is registered only on the single-permission path.
     */
    private BroadcastReceiver closedActivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_FINISH_REQUEST_PERMISSION_ACTIVITY)) {
                finish();
            }
        }
    };
}
