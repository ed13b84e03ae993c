/*
 * Process-wide wrapper around AuthGuider that queries and requests permissions by numeric code,
 * using the application context. Status codes from queryAuthStatus2 drive the answers:
 * hasPermission and doRequest treat 0, 1, 4 and 6 as one set, so a non-forced request is skipped
 * exactly when hasPermission would be true. The instance registers itself as the guider's UI
 * callback, so each guide jump shows a tip toast.
 */
package com.qihoo.magic.saferide;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.magic.DockerApplication;
import com.qihoo360.mobilesafe.authguidelib.AuthGuider;
import com.qihoo360.mobilesafe.utils.ui.UIUtil;

/**
 * Permission requester.
 */
public class PermissionRequester implements AuthGuider.UICallbackInterface {
    private static final String TAG = "PermissionRequester";
    /**
     * Created on the first getInstance call; that method is synchronized, so concurrent first
     * calls get one instance.
     */
    private static PermissionRequester sInstance;
    private Context mContext;
    private AuthGuider mAuthGuider;

    /**
     * Codes requested, in this order, by requestAllDangerousPermissions.
     */
    private int[] mDangerousAuthCodeList = {43, 44, 41};

    public static synchronized PermissionRequester getInstance() {
        if (sInstance == null) {
            sInstance = new PermissionRequester(DockerApplication.getAppContext());
        }
        return sInstance;
    }

    private PermissionRequester(Context context) {
        mContext = context;
        try {
            // Passes this as the UI callback; if construction throws, the stack trace is printed
            // and mAuthGuider stays null.
            mAuthGuider = new AuthGuider(mContext, false, null, null, this, null);
        } catch (Exception e) {
            mAuthGuider = null;
            e.printStackTrace();
        }
    }

    public void requestPermission(int permission) {
        doRequest(permission, false);
    }

    public void requestPermission(int permission, boolean force) {
        doRequest(permission, force);
    }

    /**
     * Each code goes through doRequest without force, so codes already in the skip set are passed
     * over, and one failing code does not stop the rest.
     */
    public void requestAllDangerousPermissions() {
        int[] codes = mDangerousAuthCodeList;
        int count = codes.length;

        for (int index = 0; index < count; ++index) {
            int permCode = codes[index];
            doRequest(permCode, false);
        }
    }

    public boolean checkIsOff(int permission) {
        int status = mAuthGuider.queryAuthStatus2(permission);
        return status == 2;
    }

    public int getAuthStatus(int permission) {
        return mAuthGuider.queryAuthStatus2(permission);
    }

    public boolean hasPermission(int permission) {
        boolean hasPermission = false;
        int status = mAuthGuider.queryAuthStatus2(permission);
        // Only 0, 1, 4 and 6 give true; every other status, such as 2 or 7, leaves the result
        // false.
        if (status != 0 && status != 1 && status != 4 && status != 6) {
            if (status != 2 && status != 3 && status != 5 && status != 8) {
                boolean isRequestAuthSupport = AuthGuider.isRequestAuthSupported(permission);
                boolean isActivityJumpSupport = mAuthGuider.isActivityJumpSupported(permission);
            }
        } else {
            hasPermission = true;
        }

        return hasPermission;
    }

    public boolean isRomAdapted(int permission) {
        int status = mAuthGuider.queryAuthStatus2(permission);
        boolean isActivityJumpSupport = mAuthGuider.isActivityJumpSupported(permission);
        return isActivityJumpSupport && status != 6;
    }

    private void doRequest(int permission, boolean forceRequest) {
        try {
            int status = mAuthGuider.queryAuthStatus2(permission);
            // force bypasses this early return, so a code is requested again even when it is in
            // the skip set.
            if (!forceRequest && (status == 0 || status == 1 || status == 4 || status == 6)) {
                return;
            }

            // A direct request is preferred over a guide jump; both paths first set the auth
            // status to true, and a code supporting neither only shows a short toast.
            if (AuthGuider.isRequestAuthSupported(permission)) {
                mAuthGuider.setAuthStatus(permission, true);
                mAuthGuider.requestAuthForUI(permission);
            } else if (mAuthGuider.isActivityJumpSupported(permission)) {
                mAuthGuider.setAuthStatus(permission, true);
                mAuthGuider.startAuthGuide(permission);
            } else {
                Toast.makeText(mContext, "该权限暂未适配", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any exception from querying or requesting is logged here, so callers get no signal
            // of failure.
            Log.e("TAG", e.getMessage(), e);
        }

    }

    @Override
    public void onUIJump(int authCode, int authStatus, String authName) {
        this.showTipToast();
    }

    private void showTipToast() {
        // Inflation runs outside the try, so a failure here propagates, while a failure creating
        // or showing the toast is ignored.
        RelativeLayout toastView = (RelativeLayout) ((LayoutInflater) DockerApplication.getAppContext().getSystemService("layout_inflater")).inflate(R.layout.s, null, false);
        TextView toastTV = (TextView) toastView.findViewById(R.id.e1);
        toastTV.setText(DockerApplication.getAppContext().getString(R.string.j9));

        try {
            Toast toast = new Toast(DockerApplication.getAppContext());
            toast.setGravity(87, 0, UIUtil.dip2px(DockerApplication.getAppContext(), 18.0F));
            toast.setDuration(1);
            toast.setView(toastView);
            toast.show();
        } catch (Exception e) {
        }

    }
}
