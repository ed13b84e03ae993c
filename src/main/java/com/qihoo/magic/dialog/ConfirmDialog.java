/*
 * Two-button confirm dialog built from a title, tips text, and confirm and cancel labels; any
 * empty label hides its view. onCreate inflates confirm_dialog and then fills the content stub
 * through getLayoutResource and initStubContent, which subclasses override to change the body.
 * Confirm runs the listener and then dismisses. Cancel calls cancel() and never touches the
 * confirm listener. Cancelability stays at Dialog's default.
 */
package com.qihoo.magic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.qihoo.magic.R;

public class ConfirmDialog extends Dialog {
    private OnConfirmListener mOnConfirmListener;
    private final CharSequence mTxtTips;
    private final CharSequence mTxtConfirm;
    private final CharSequence mTxtCancel;
    private final CharSequence mTitle;

    public ConfirmDialog(@NonNull Context context, @Nullable CharSequence txtTips,
                         @Nullable CharSequence title, @Nullable CharSequence txtConfirm, @Nullable CharSequence txtCancel) {
        super(context, R.style.common_dialog);

        mTitle = title;
        mTxtTips = txtTips;
        mTxtConfirm = txtConfirm;
        mTxtCancel = txtCancel;
    }

    /**
     * Ids of 0 or less become null, which onCreate treats as empty and hides.
     */
    public ConfirmDialog(@NonNull Context context, int tipsRes,
                         int titleRes, int confirmRes, int cancelRes) {
        this(context,
                tipsRes > 0 ? context.getText(tipsRes) : null,
                titleRes > 0 ? context.getText(titleRes) : null,
                confirmRes > 0 ? context.getText(confirmRes) : null,
                cancelRes > 0 ? context.getText(cancelRes) : null);
    }

    public void setOnConfirmListener(@Nullable OnConfirmListener listener) {
        mOnConfirmListener = listener;
    }

    /**
     * Read by initStubContent; subclasses return a different body layout here.
     */
    protected int getLayoutResource() {
        return R.layout.layout_txt_tips;
    }

    /**
     * A ViewStub can be inflated only once, which onCreate does. The inflated root is returned so
     * overrides can look up more views inside it.
     */
    protected View initStubContent(ViewStub stubContent) {
        stubContent.setLayoutResource(getLayoutResource());
        View v = stubContent.inflate();

        TextView txtTips = (TextView) v.findViewById(R.id.txt_confirm_tips);
        if (TextUtils.isEmpty(mTxtTips)) {
            txtTips.setVisibility(View.GONE);
        } else {
            txtTips.setText(mTxtTips);
        }
        return v;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_dialog);

        TextView txtTitle = (TextView) findViewById(R.id.txt_confirm_title);
        if (TextUtils.isEmpty(mTitle)) {
            txtTitle.setVisibility(View.GONE);
        } else {
            txtTitle.setText(mTitle);
        }

        // Runs after setContentView so the stub exists and the title is already bound.
        initStubContent((ViewStub) findViewById(R.id.stub_content));

        Button btnConfirm = (Button) findViewById(R.id.btn_confirm);
        // A null or empty confirm label hides the button, leaving cancel as the only button.
        if (!TextUtils.isEmpty(mTxtConfirm)) {
            btnConfirm.setText(mTxtConfirm);
        } else {
            btnConfirm.setVisibility(View.GONE);
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnConfirmListener != null) {
                    mOnConfirmListener.onConfirm();
                }
                dismiss();
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        if (!TextUtils.isEmpty(mTxtCancel)) {
            btnCancel.setText(mTxtCancel);
        } else {
            btnCancel.setVisibility(View.GONE);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through cancel() rather than dismiss(), so a Dialog OnCancelListener runs
                // and the confirm listener does not.
                ConfirmDialog.this.cancel();
            }
        });
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
