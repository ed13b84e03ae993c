/*
 * ConfirmDialog variant whose body adds a checkbox. It overrides the two hooks
 * ConfirmDialog.onCreate calls: getLayoutResource supplies the checkbox layout, and
 * initStubContent lets the base fill the tips and then binds the checkbox. isChecked returns false
 * until onCreate has run.
 */
package com.qihoo.magic.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;

import com.qihoo.magic.R;

public class ConfirmCheckBoxDialog extends ConfirmDialog {
    private final CharSequence mTxtCheck;

    public ConfirmCheckBoxDialog(@NonNull Context context, @Nullable CharSequence txtTips, @Nullable CharSequence title, @Nullable CharSequence txtConfirm, @Nullable CharSequence txtCancel, @Nullable CharSequence txtCheck) {
        super(context, txtTips, title, txtConfirm, txtCancel);
        mTxtCheck = txtCheck;
    }

    /**
     * A check id of 0 or less leaves the text null, which hides the checkbox.
     */
    public ConfirmCheckBoxDialog(@NonNull Context context, int tipsRes, int titleRes, int confirmRes, int cancelRes, int checkRes) {
        super(context, tipsRes, titleRes, confirmRes, cancelRes);
        mTxtCheck = checkRes > 0 ? context.getText(checkRes) : null;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.layout_confirm_content_checkbox;
    }

    @Override
    protected View initStubContent(ViewStub stubContent) {
        View v = super.initStubContent(stubContent);
        // An empty or null check text hides the box, but mCheckBox is still assigned, so isChecked
        // reports its state.
        mCheckBox = (CheckBox) v.findViewById(R.id.confirm_checkbox);
        if (TextUtils.isEmpty(mTxtCheck)) {
            mCheckBox.setVisibility(View.GONE);
        } else {
            mCheckBox.setText(mTxtCheck);
        }
        return v;
    }

    private CheckBox mCheckBox;

    public boolean isChecked() {
        return null != mCheckBox && mCheckBox.isChecked();
    }
}
