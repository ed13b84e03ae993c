/*
 * Non-cancelable alert dialog with an optional top background image, description, checkbox,
 * confirm button and close button. Constructors resolve resource ids to text up front, treating
 * ids of 0 or less as not set. onCreate binds those values into dialog_alert_confirm. Both buttons
 * call their listener and then dismiss the dialog. The dismiss listener is fired from onStop, so
 * it runs after confirm or close as well as on any other stop. isChecked reads the checkbox, which
 * exists only after onCreate.
 */
package com.qihoo.magic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qihoo.magic.R;

public class AlertConfirmDialog extends Dialog {
    private int mTopIcon;
    private CharSequence mDescText;
    private CharSequence mCheckText;
    private CharSequence mButtonText;
    private boolean mCloseEnable;
    private OnConfirmListener mOnConfirmListener;
    private OnCloseListener mOnCloseListener;
    private OnDismissListener mOnDismissListener;

    private CheckBox mCheckBox;

    /**
     * Resolves to the six-argument int constructor with every id 0, so all parts keep the layout's
     * defaults and the checkbox is hidden.
     */
    public AlertConfirmDialog(Context context, boolean closeEnable) {
        this(context, 0, 0, 0, 0, closeEnable);
    }

    /**
     * setCancelable(false) stops back presses and outside touches from closing the dialog; the
     * buttons or a direct dismiss() close it.
     */
    public AlertConfirmDialog(Context context, int topIcon, int descRes, int buttonRes, boolean closeEnable) {
        super(context, R.style.common_dialog);
        mTopIcon = topIcon;
        mDescText = descRes > 0 ? context.getText(descRes) : null;
        mButtonText = buttonRes > 0 ? context.getText(buttonRes) : null;
        mCloseEnable = closeEnable;
        setCancelable(false);
    }
    /**
     * Runs the shared setup first, then sets the checkbox text; an id of 0 or less leaves it null,
     * so onCreate hides the checkbox.
     */
    public AlertConfirmDialog(Context context, int topIcon, int descRes, int checkBoxres, int buttonRes, boolean closeEnable) {
        this(context, topIcon, descRes, buttonRes, closeEnable);
        mCheckText = checkBoxres > 0 ? context.getText(checkBoxres) : null;
    }

    /**
     * Same as the resource-id constructor but takes the description directly; a null string keeps
     * the layout's own description.
     */
    public AlertConfirmDialog(Context context, int topIcon, String descStr, int buttonRes, boolean closeEnable) {
        super(context, R.style.common_dialog);
        mTopIcon = topIcon;
        mDescText = descStr;
        mButtonText = buttonRes > 0 ? context.getText(buttonRes) : null;
        mCloseEnable = closeEnable;
        setCancelable(false);
    }
    public AlertConfirmDialog(Context context, int topIcon, String descStr, int checkBoxres, int buttonRes, boolean closeEnable) {
        this(context, topIcon, descStr, buttonRes, closeEnable);
        mCheckText = checkBoxres > 0 ? context.getText(checkBoxres) : null;
    }

    public void setOnConfirmListener(@Nullable OnConfirmListener listener) {
        mOnConfirmListener = listener;
    }

    public void setOnCloseListener(@Nullable OnCloseListener listener) {
        mOnCloseListener = listener;
    }

    /**
     * Takes the nested OnDismissListener, an overload beside Dialog's own setter; it is called
     * from onStop rather than through the framework's dismiss callback.
     */
    public void setOnDismissListener(@Nullable OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alert_confirm);

        TextView noAdDescTextView = (TextView)findViewById(R.id.no_ad_desc_text);
        if (mDescText != null) {
            noAdDescTextView.setText(mDescText);
        }
        // The field is kept for isChecked; null or empty check text hides the box.
        mCheckBox = (CheckBox)findViewById(R.id.confirm_checkbox);
        if (TextUtils.isEmpty(mCheckText)) {
            mCheckBox.setVisibility(View.GONE);
        } else {
            mCheckBox.setText(mCheckText);
        }

        final Button confirmButton = (Button) findViewById(R.id.no_ad_receive_button);
        if (mButtonText != null) {
            confirmButton.setText(mButtonText);
        }

        final View topLayout = findViewById(R.id.no_ad_receive_layout);
        // Only positive ids are applied; 0 keeps the layout's background.
        if (mTopIcon > 0) {
            topLayout.setBackgroundResource(mTopIcon);
        }

        final View closeButton = findViewById(R.id.close_frame_layout);

        // With close disabled the frame is hidden, leaving the confirm button as the only control.
        if (mCloseEnable) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnCloseListener != null) {
                        mOnCloseListener.onClose();
                    }
                    dismiss();
                }
            });
        } else {
            closeButton.setVisibility(View.GONE);
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss(), so it can still query isChecked() on this
                // dialog.
                if (mOnConfirmListener != null) {
                    mOnConfirmListener.onConfirm();
                }
                dismiss();
            }
        });
    }

    @Override
    public void onStop() {
        // Runs on every stop, including the one after confirm or close dismiss the dialog. The
        // listener is not cleared, so showing the dialog again fires it again.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
        super.onStop();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    public interface OnConfirmListener {
        void onConfirm();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * False until onCreate has found the checkbox.
     */
    public boolean isChecked() {
        return null != mCheckBox && mCheckBox.isChecked();
    }
}
