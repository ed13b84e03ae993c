/*
 * Modal dialog with close, reject and agree buttons; showDialog builds and shows a new one on each
 * call. Only agree passes a request on, to PermissionRequester, and every button then dismisses
 * the dialog.
 */
package com.qihoo.safetravel.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.qihoo.magic.R;
import com.qihoo.magic.saferide.PermissionRequester;

/**
 * Asks for the SMS permission that the help screen needs to text the emergency contact.
 */
public class SmsRequestDialog extends Dialog implements View.OnClickListener {
    public SmsRequestDialog(@NonNull Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_sms_request);
        // Close and reject only dismiss; just the agree button requests permission 1.
        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.tv_agree).setOnClickListener(this);
        findViewById(R.id.tv_reject).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
            case R.id.tv_reject:
                this.dismiss();
                break;
            case R.id.tv_agree:
                PermissionRequester.getInstance().requestPermission(1);
                this.dismiss();
                break;
        }
    }

    public static void showDialog(Context context) {
        SmsRequestDialog dialog = new SmsRequestDialog(context);
        // The dialog is not cancelable, so the back key and touches outside leave it open; only
        // its buttons close it.
        dialog.setCancelable(false);
        dialog.show();
    }
}
