/*
 * Shows a dialog inviting a contact who is not yet registered, with a close button and three ways
 * to send an invitation. onCreate inflates the layout and routes each button's click to onClick.
 * For each share choice, onClick first reports a click code, then sends the invitation and
 * dismisses the dialog. The target phone number is used only by the SMS choice, and the Activity
 * passed in is used only by the first share helper.
 */
package com.qihoo.safetravel.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.qihoo.magic.R;
import com.qihoo.magic.saferide.Utils;
import com.qihoo.safetravel.report.QdasReport;

public class FamilyNotRegisteredDialog extends Dialog implements View.OnClickListener{

    private static final String TAG = FamilyNotRegisteredDialog.class.getSimpleName();

    private String mTargetPhoneNumber;
    /**
     * Activity passed to the first share helper; it is kept apart from the dialog's own Context.
     */
    private Activity mActivity;

    public FamilyNotRegisteredDialog(@NonNull Context context, String targetPhoneNumber, Activity activity) {
        super(context, R.style.CustomDialog);
        this.mTargetPhoneNumber = targetPhoneNumber;
        this.mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before the findViewById calls below; otherwise they return
        // null and setOnClickListener throws.
        setContentView(R.layout.dialog_family_not_registered);

        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.layout_share_to_qq).setOnClickListener(this);
        findViewById(R.id.layout_share_to_weixin).setOnClickListener(this);
        findViewById(R.id.layout_share_to_sms).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Clicks from any view other than the four wired in onCreate match no case and do nothing.
        switch(v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.layout_share_to_qq:
                // Each share case reports its own click code before the share call runs, so the
                // report is sent even if sharing then fails.
                QdasReport.reportClick("10000054");
                Utils.shareToQQSession(mActivity,
                "hi，我正在使用到哪啦，邀请你一起加入",
                "绑定后，我们就可以随时共享位置啦，更快捷，更安全！",
                "https://share-app.example", null, getContext().getString(R.string.app_name), false);
                dismiss();
                break;
            case R.id.layout_share_to_weixin:
                QdasReport.reportClick("10000055");
                Utils.shareToWXSession("hi，我正在使用到哪啦，邀请你一起加入", "绑定后，我们就可以随时共享位置啦，更快捷，更安全！", "https://share-app.example", null);
                dismiss();
                break;
            case R.id.layout_share_to_sms:
                QdasReport.reportClick("10000056");
                // The number is appended as is; a null number becomes the text "null" in the URI.
                Uri uri = Uri.parse("smsto:" + mTargetPhoneNumber);
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra("sms_body", "我正在使用【到哪啦】，可以时刻了解对方位置，邀请你一起加入。点击下载→https://share-app.example");
                // Started from the dialog's Context, this opens a messaging app addressed to the
                // number, with the invitation prefilled through the sms_body extra.
                getContext().startActivity(intent);
                dismiss();
                break;
        }
    }
}
