/*
 * The constructor fills the static SdkEnv fields that the rest of the library reads, so it must
 * run before any other call. It also picks the Rom adapter, which is stored statically and shared
 * by all instances, and registers a receiver that stays registered. Queries go to the adapter, or
 * to the platform-only answer in Rom when there is none. Runtime requests run one at a time:
 * requestAuthForUI queues codes while the request activity is marked as shown, and the receiver
 * starts the next one when that activity reports it has gone, and records granted results.
 */
package com.qihoo360.mobilesafe.authguidelib;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.magic.saferide.authguide.activity.RequestPermissionActivity;
import com.qihoo360.mobilesafe.authguidelib.entity.DefaultStatusEntity;
import com.qihoo360.mobilesafe.authguidelib.env.SdkEnv;
import com.qihoo360.mobilesafe.authguidelib.pref.AuthGuidePrefWrapper;
import com.qihoo360.mobilesafe.authguidelib.romadapter.rom.EMUIRom;
import com.qihoo360.mobilesafe.authguidelib.romadapter.rom.NOKIARom;
import com.qihoo360.mobilesafe.authguidelib.romadapter.rom.OPPORom;
import com.qihoo360.mobilesafe.authguidelib.romadapter.rom.QIKURom;
import com.qihoo360.mobilesafe.authguidelib.romadapter.rom.Rom;
import com.qihoo360.mobilesafe.authguidelib.romadapter.rom.VIVORom;
import com.qihoo360.mobilesafe.authguidelib.romadapter.utils.RomUtils;
import com.qihoo360.mobilesafe.authguidelib.utils.LogUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * The permission-guide SDK's entry. Made once by the carrying app: it finds the device's ROM and
 * its adapter, and then answers the status of each auth code, asks for a runtime permission in
 * RequestPermissionActivity, or opens the vendor screen that turns the code on. On a ROM with no
 * adapter only the platform's own permissions are known.
 */
public class AuthGuider {
    /** RequestPermissionActivity's answer for runtime permissions (extras auth_code, auth_is_granted, ...). */
    public static final String ACTION_REQUEST_AUTH_RESULT = "ACTION_REQUEST_AUTH_RESULT";
    /** RequestPermissionActivity's answer when the screen of 66 or 71 is closed (extra auth_code). */
    public static final String ACTION_SPEC_AUTH_REQUEST_RESULT = "action_spec_auth_request_result";
    /** Sent when RequestPermissionActivity goes: the next queued request may start. */
    public static final String ACTION_START_REQUEST_AUTH_IN_QUEUE = "action_start_request_auth_in_queue";

    public interface UICallbackInterface {
        /**
         * A guide step for the user: type 2 when a vendor screen was opened and the tip should show
         * over it, 4 when the app should show its own page for the tip key.
         */
        void onUIJump(int type, int authCode, String tip);
    }

    public interface BroadcastProxy {
        void sendBroadcast(Context context, Intent intent);
    }

    /** The adapter of this device's ROM, null when it has none. */
    private static Rom sRom;

    /**
     * Codes waiting for the request activity, in request order and without duplicates. Only
     * requestAuthForUI and the receiver touch it.
     */
    private final LinkedList<Integer> mRequestQueue = new LinkedList<>();

    /**
     * @param autoOpenAuth      let the adapter turn on what it can by itself (OPPORom's background list)
     * @param defaultStatusList default statuses per ROM version; null keeps the adapters' own
     * @param broadcastProxy    sends the result broadcasts; null sends them to this app's receivers
     * @param uiProxy           told of each guide step
     * @param label             the app's name on vendor screens; null takes the application label
     */
    public AuthGuider(Context context, boolean autoOpenAuth, List<DefaultStatusEntity> defaultStatusList,
                      BroadcastProxy broadcastProxy, UICallbackInterface uiProxy, String label) {
        // The application context, so the static field never holds an activity.
        SdkEnv.context = context.getApplicationContext();
        SdkEnv.PACKAGENAME = context.getPackageName();
        SdkEnv.LABEL = label != null ? label
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        SdkEnv.isWorkingAsSdk = true;
        SdkEnv.uiProxy = uiProxy;
        // The default proxy limits the broadcast to this package, so only this app's receivers get
        // it.
        SdkEnv.broadcastProxy = broadcastProxy != null ? broadcastProxy : new BroadcastProxy() {
            @Override
            public void sendBroadcast(Context ctx, Intent intent) {
                ctx.sendBroadcast(intent.setPackage(ctx.getPackageName()));
            }
        };
        // a request activity marked as shown by a process that has gone is not up
        AuthGuidePrefWrapper.setRequestActivityDestory();

        // sRom is static, so a second AuthGuider replaces the adapter for every instance and for
        // isRequestAuthSupported.
        sRom = findRom();
        if (sRom != null) {
            sRom.init(defaultStatusList);
            if (autoOpenAuth) {
                sRom.autoOpenAuth();
            }
        }
        LogUtils.logDebug(SdkEnv.TAG, "rom " + (sRom == null ? "not adapted" : sRom.getName() + " " + sRom.getVersion()));

        // Only these two actions are received here; ACTION_SPEC_AUTH_REQUEST_RESULT is not
        // registered.
        IntentFilter filter = new IntentFilter(ACTION_REQUEST_AUTH_RESULT);
        filter.addAction(ACTION_START_REQUEST_AUTH_IN_QUEUE);
        // From API 33 the receiver flag can be passed; RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            SdkEnv.context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            SdkEnv.context.registerReceiver(mReceiver, filter);
        }
    }

    private static Rom findRom() {
        String name = RomUtils.getRomNameVersionPair().first;
        Rom rom = null;
        if (RomUtils.ROM_EMUI.equals(name)) {
            rom = new EMUIRom();
        } else if (RomUtils.ROM_COLOROS.equals(name)) {
            rom = new OPPORom();
        } else if (RomUtils.ROM_FUNTOUCH.equals(name)) {
            rom = new VIVORom();
        } else if (RomUtils.ROM_QIKU.equals(name)) {
            rom = new QIKURom();
        } else if (RomUtils.ROM_NOKIA.equals(name)) {
            rom = new NOKIARom();
        }
        // A recognized ROM whose adapter reports isAdapted false is treated as having no adapter.
        return rom != null && rom.isAdapted() ? rom : null;
    }

    /**
     * The status found now (see Rom): the adapter's query, or the platform's answer where the ROM
     * has no adapter (6 for a code the platform does not know).
     */
    public int queryAuthStatus(int authCode) {
        if (sRom != null) {
            return sRom.queryAuthStatus(authCode);
        }
        // The platform query's 3 is reported as 6.
        int status = Rom.querySpecialAuthStatus(authCode);
        return status == 3 ? 6 : status;
    }

    /** As queryAuthStatus, with the adapter's default status where the query could not tell. */
    public int queryAuthStatus2(int authCode) {
        int status = queryAuthStatus(authCode);
        // Falls back only when the query gave 0 or 3 and the adapter has a default for this code;
        // without an adapter the status is returned unchanged.
        if ((status == 0 || status == 3) && sRom != null && sRom.checkDefaultAuthStatus(authCode)) {
            status = sRom.getDefaultAuthStatus(authCode);
        }
        return status;
    }

    /** Records the status the user chose: 1 on, 2 off. */
    public void setAuthStatus(int authCode, boolean isOn) {
        AuthGuidePrefWrapper.updateAuthStatusAndUpdateRelatedParams(authCode, isOn ? 1 : 2);
    }

    /** True when the code is asked in the app: a platform permission (API 23 and above) that this ROM lets the app ask. */
    public static boolean isRequestAuthSupported(int authCode) {
        // Before any AuthGuider is made, sRom is null, so only the API level and the code's
        // mapping in Rom.codePermMap decide.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !TextUtils.isEmpty(Rom.codePermMap.get(authCode))
                && (sRom == null || sRom.isAuthCodeRequestSupported(authCode));
    }

    /** True when this ROM has a screen that turns the code on. */
    public boolean isActivityJumpSupported(int authCode) {
        return sRom != null && sRom.isActivityJumpSupported(authCode);
    }

    /** Opens the vendor screen for the code; false when there is none. */
    public boolean startAuthGuide(int authCode) {
        return sRom != null && sRom.startAuthGuide(authCode);
    }

    /**
     * Asks for the code's permission in RequestPermissionActivity. One request is up at a time: a
     * request made meanwhile waits in a queue until that activity goes.
     */
    public void requestAuthForUI(int authCode) {
        // The shown flag is kept in preferences through AuthGuidePrefWrapper, and the constructor
        // clears a flag left over from before.
        if (AuthGuidePrefWrapper.isActivityShow()) {
            // A code already waiting is not added twice, but a code asked for while its own
            // request is up is queued.
            if (!mRequestQueue.contains(authCode)) {
                mRequestQueue.add(authCode);
            }
            return;
        }
        String permission = Rom.codePermMap.get(authCode);
        Intent intent = new Intent(SdkEnv.context, RequestPermissionActivity.class);
        intent.putExtra("auth_code", authCode);
        // The auth code also serves as the request code.
        intent.putExtra("request_code", authCode);
        intent.putExtra("perm_string", permission);
        // The group is null for permissions outside the listed ones.
        intent.putExtra("perm_group_string", getPermGroup(permission));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // marked before the activity marks itself, so that a request made right after this one waits
        AuthGuidePrefWrapper.setActivityShow();
        SdkEnv.context.startActivity(intent);
    }

    /** The platform's group of a permission of Rom.codePermMap: the system asks once per group. */
    private static String getPermGroup(String permission) {
        // Each group is matched by its permissions here; for example, READ_CALL_LOG and CALL_PHONE
        // both give PHONE.
        if (Manifest.permission.SEND_SMS.equals(permission) || Manifest.permission.READ_SMS.equals(permission)) {
            return Manifest.permission_group.SMS;
        } else if (Manifest.permission.READ_CONTACTS.equals(permission) || Manifest.permission.WRITE_CONTACTS.equals(permission)) {
            return Manifest.permission_group.CONTACTS;
        } else if (Manifest.permission.READ_CALL_LOG.equals(permission) || Manifest.permission.CALL_PHONE.equals(permission)) {
            return Manifest.permission_group.PHONE;
        } else if (Manifest.permission.CAMERA.equals(permission)) {
            return Manifest.permission_group.CAMERA;
        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            return Manifest.permission_group.LOCATION;
        } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            return Manifest.permission_group.MICROPHONE;
        } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            return Manifest.permission_group.STORAGE;
        }
        // 66 and 71 are granted on their own screens, outside any group
        return null;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_START_REQUEST_AUTH_IN_QUEUE.equals(intent.getAction())) {
                // poll returns null on an empty queue, so a broadcast with nothing waiting does
                // nothing.
                Integer next = mRequestQueue.poll();
                if (next != null) {
                    // If the shown flag is still set when this runs, requestAuthForUI puts the
                    // code back at the end of the queue.
                    requestAuthForUI(next);
                }
            } else if (intent.hasExtra("auth_is_granted")) {
                // Only runtime-permission results carry auth_is_granted; a result with no
                // auth_code is stored under code 0.
                setAuthStatus(intent.getIntExtra("auth_code", 0), intent.getBooleanExtra("auth_is_granted", false));
            }
        }
    };
}
