/*
 * Dialog asking the user to allow auto-start. Agreeing requests permission 11 through
 * PermissionRequester, and agreeing, rejecting or closing each dismiss it.
 */
package com.qihoo.safetravel.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.qihoo.magic.R;
import com.qihoo.magic.saferide.PermissionRequester;

public class AutoStartRequestDialog extends Dialog implements View.OnClickListener {
    public AutoStartRequestDialog(@NonNull Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_request_auto_start_permission);
        findViewById(R.id.iv_close).setOnClickListener(this);

        findViewById(R.id.tv_agree).setOnClickListener(this);
        findViewById(R.id.tv_reject).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Close and reject share one branch, so both simply dismiss without requesting
            // anything.
            case R.id.iv_close:
            case R.id.tv_reject:
                this.dismiss();
                break;
            case R.id.tv_agree:
                PermissionRequester.getInstance().requestPermission(11);
                this.dismiss();
                break;
        }
    }

    public static void showDialog(Context context){
        AutoStartRequestDialog autoStartRequestDialog = new AutoStartRequestDialog(context);
        // Not cancelable, so the back key cannot dismiss it; only the three buttons close it.
        autoStartRequestDialog.setCancelable(false);
        autoStartRequestDialog.show();
    }
}
