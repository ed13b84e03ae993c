/*
 * Builds and shows a permission prompt with a title, an image and text, tagged with an auth code.
 * Each static start method checks whether its prompt applies and shows a dialog only then,
 * returning true in that case. Confirm calls the optional callback's onConfirm and then routes by
 * auth code: AUTH_CODE_GPS opens the system location settings, and any other code goes to
 * PermissionRequester.requestPermission. Close calls onCancel. Either button then dismisses the
 * dialog.
 */
package com.qihoo.safetravel.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.magic.R;
import com.qihoo.magic.logcat.LogUtils;
import com.qihoo.magic.saferide.PermissionRequester;

/**
 * 根据参数，弹出相应的权限申请对话框
 */
public class PermissionRequestDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "PermissionRequestDialog";

    /**
     * GPS开关的AuthCode
     */
    private static final int AUTH_CODE_GPS = 1000;

    /**
     * Each method fires before the dialog dismisses: onCancel from the close view, onConfirm from
     * the confirm view.
     */
    public interface Callback {
        void onConfirm();

        void onCancel();
    }

    private String mTitle;
    private String mContentText;
    private int mContentImgResId;

    /**
     * AuthCode in PermissionRequester.java, or AUTH_CODE_GPS
     */
    private int mAuthCode;
    /**
     * Optional; onClick checks it for null before each call.
     */
    private Callback mCallback;

    private TextView mTitleView;
    private ImageView mContentImgView;
    private TextView mContentTextView;

    /**
     * Only stores the arguments. The views are looked up and filled in onCreate, so the values
     * must be set before show() runs.
     */
    public PermissionRequestDialog(@NonNull Context context, String title, int contentImgResId, String contentText, int authCode, Callback callback) {
        super(context, R.style.CustomDialog);
        mTitle = title;
        mContentText = contentText;
        mContentImgResId = contentImgResId;
        mAuthCode = authCode;
        mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_request_permission);
        findViewById(R.id.vw_close).setOnClickListener(this);

        mTitleView = (TextView) findViewById(R.id.tv_title);
        mContentTextView = (TextView) findViewById(R.id.tv_content_text);
        mContentImgView = (ImageView) findViewById(R.id.iv_content_img);

        findViewById(R.id.tv_confirm).setOnClickListener(this);

        mTitleView.setText(mTitle);
        mContentImgView.setImageResource(mContentImgResId);
        mContentTextView.setText(mContentText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vw_close: {
                if (mCallback != null) {
                    mCallback.onCancel();
                }
                dismiss();
                break;
            }
            case R.id.tv_confirm: {
                if (mCallback != null) {
                    mCallback.onConfirm();
                }
                // The GPS code is handled locally and never reaches PermissionRequester. If
                // startActivity throws, for example because no activity handles the settings
                // intent, a long toast is shown instead.
                if (mAuthCode == AUTH_CODE_GPS) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(getContext(), "请在系统设置或常驻通知栏中打开位置服务总开关", Toast.LENGTH_LONG).show();
                    }
                } else {
                    PermissionRequester.getInstance().requestPermission(mAuthCode);
                }
                dismiss();
                break;
            }
        }
    }

    /**
     * The dialog is shown only when PermissionRequester reports code 11 as both ROM-adapted and
     * off. In every other case no dialog is shown and the method returns false, so the caller can
     * tell whether anything appeared.
     */
    public static boolean startAutoStartDialog(Context context, Callback callback) {
        boolean isAdapted = PermissionRequester.getInstance().isRomAdapted(11);
        boolean isOff = PermissionRequester.getInstance().checkIsOff(11);
        if (isAdapted && isOff) {
            new PermissionRequestDialog(context, context.getString(R.string.dialog_request_permission_auto_start_title),
                    R.drawable.icon_auto_start_permission, context.getString(R.string.dialog_request_permission_auto_start_text),
                    11, callback).show();
            return true;
        }
        LogUtils.p(TAG, "can not show dialog for auth code: AUTH_CODE_AUTOSTART," + " isAdapted: " + isAdapted + ", isOff: " + isOff);
        return false;
    }

    /**
     * Uses the same gate as startAutoStartDialog, applied to code 19.
     */
    public static boolean startLocationDialog(Context context, Callback callback) {
        boolean isAdapted = PermissionRequester.getInstance().isRomAdapted(19);
        boolean isOff = PermissionRequester.getInstance().checkIsOff(19);
        if (isAdapted && isOff) {
            new PermissionRequestDialog(context, context.getString(R.string.dialog_request_permission_location_title),
                    R.drawable.icon_location_permission, context.getString(R.string.dialog_request_permission_location_text),
                    19, callback).show();
            return true;
        }
        LogUtils.p(TAG, "can not show dialog for auth code: AUTH_CODE_LOCATION," + " isAdapted: " + isAdapted + ", isOff: " + isOff);
        return false;
    }

    /**
     * On KITKAT and later, LOCATION_MODE_OFF or any exception while reading the mode counts as
     * disabled. On older versions, a null or empty allowed-providers string counts as disabled.
     * Anything else counts as enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

                if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (TextUtils.isEmpty(locationProviders)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Unlike the other start methods, this one does not consult PermissionRequester. It shows the
     * prompt whenever system location is off, and passes AUTH_CODE_GPS so that confirm opens the
     * location settings.
     */
    public static boolean startGpsDialog(Context context, Callback callback) {
        if (!isLocationEnabled(context)) {
            new PermissionRequestDialog(context, context.getString(R.string.dialog_request_permission_gps_title),
                    R.drawable.icon_location_permission, context.getString(R.string.dialog_request_permission_gps_text), AUTH_CODE_GPS, callback).show();
            return true;
        }
        return false;
    }

    public static boolean startNotificationDialog(Context context, Callback callback) {
        boolean isAdapted = PermissionRequester.getInstance().isRomAdapted(28);
        // Unlike the other codes, "off" here means that getAuthStatus(28) returns exactly 5,
        // rather than a result from checkIsOff.
        boolean isOff = PermissionRequester.getInstance().getAuthStatus(28) == 5;
        boolean result = false;
        if (isAdapted && isOff) {
            new PermissionRequestDialog(
                    context,
                    context.getString(R.string.dialog_request_permission_notification_title),
                    R.drawable.icon_notification_permission,
                    context.getString(R.string.dialog_request_permission_notification_text),
                    28, callback).show();
            result = true;
        } else {
            LogUtils.p(TAG, "can not show dialog for auth code: AUTH_CODE_ALLOW_NOTIFICATION," + " isAdapted: " + isAdapted + ", isOff: " + isOff);
        }
        return result;
    }
}
