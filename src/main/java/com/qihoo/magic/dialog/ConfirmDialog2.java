/*
 * Single-button confirm dialog with a close control. It inflates confirm_dialog_2, then fills the
 * title and a stubbed tips body through the same getLayoutResource and initStubContent hooks as
 * ConfirmDialog. The close frame is always shown. Confirm and close each call their listener and
 * then dismiss(); neither goes through cancel(). A null or empty title, tips or confirm text hides
 * its view.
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

public class ConfirmDialog2 extends Dialog {
    private OnConfirmListener mOnConfirmListener;
    private OnCloseListener mOnCloseListener;
    private final CharSequence mTxtTips;
    private final CharSequence mTxtConfirm;
    private final CharSequence mTitle;

    public ConfirmDialog2(@NonNull Context context, @Nullable CharSequence txtTips,
                          @Nullable CharSequence title, @Nullable CharSequence txtConfirm) {
        super(context, R.style.common_dialog);

        mTitle = title;
        mTxtTips = txtTips;
        mTxtConfirm = txtConfirm;
    }

    /**
     * Ids of 0 or less become null and hide their view.
     */
    public ConfirmDialog2(@NonNull Context context, int tipsRes,
                         int titleRes, int confirmRes) {
        this(context,
                tipsRes > 0 ? context.getText(tipsRes) : null,
                titleRes > 0 ? context.getText(titleRes) : null,
                confirmRes > 0 ? context.getText(confirmRes) : null);
    }

    public void setOnConfirmListener(@Nullable OnConfirmListener listener) {
        mOnConfirmListener = listener;
    }

    /**
     * The close listener runs only from the close frame, before dismiss(); back-key or
     * outside-touch cancellation does not call it.
     */
    public void setmOnCloseListener(@Nullable OnCloseListener onCloseListener) {
        mOnCloseListener = onCloseListener;
    }

    protected int getLayoutResource() {
        return R.layout.layout_txt_tips;
    }

    /**
     * Returns the inflated body so a subclass override can bind more views; the stub can be
     * inflated only once.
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
        setContentView(R.layout.confirm_dialog_2);

        TextView txtTitle = (TextView) findViewById(R.id.txt_confirm_title);
        if (TextUtils.isEmpty(mTitle)) {
            txtTitle.setVisibility(View.GONE);
        } else {
            txtTitle.setText(mTitle);
        }

        initStubContent((ViewStub) findViewById(R.id.stub_content));

        final View closeButton = findViewById(R.id.close_frame_layout);
        // The close frame is always visible here, whereas AlertConfirmDialog shows it only when a
        // constructor flag allows.
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnCloseListener != null) {
                    mOnCloseListener.onClose();
                }
                dismiss();
            }
        });

        Button btnConfirm = (Button) findViewById(R.id.btn_confirm);
        if (!TextUtils.isEmpty(mTxtConfirm)) {
            btnConfirm.setText(mTxtConfirm);
        } else {
            // With no confirm text the button is hidden, leaving the close frame as the only
            // visible control.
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
    }

    public interface OnConfirmListener {
        void onConfirm();
    }



    public interface OnCloseListener {
        void onClose();
    }
}
