/*
 * Shows a single-button panel inflated lazily from a ViewStub. show stores the callback and
 * reveals the panel, and tapping the confirm text hides it and calls onFinish(true). dismiss hides
 * it without calling the callback.
 */
package com.qihoo.safetravel.view;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.qihoo.magic.R;
import com.qihoo.safetravel.net.callbacks.ActionCallback;

public class OtherLoginPanel implements View.OnClickListener{

    private ViewStub viewStub;
    private TextView mTvConfirm;
    private ActionCallback actionCallback;
    private View view;

    public OtherLoginPanel(ViewStub viewStub) {
        this.viewStub = viewStub;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.tv_other_login_submit:
                    viewStub.setVisibility(View.GONE);
                    // Uses the callback from the latest show call.
                    actionCallback.onFinish(true);
                    break;
            }
        }
    }

    public void show(ActionCallback actionCallback) {
        try {
            this.actionCallback = actionCallback;
            if (viewStub != null) {
                // After the first inflation, the early return skips the button lookup below,
                // because the listener on the kept view is still attached.
                if (view != null) {
                    viewStub.setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                    return;
                } else {
                    view = viewStub.inflate();
                    view.setOnClickListener(this);
                    viewStub.setVisibility(View.VISIBLE);
                }
            }
            mTvConfirm = (TextView) view.findViewById(R.id.tv_other_login_submit);
            mTvConfirm.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the panel without notifying the callback, unlike the confirm button.
     */
    public void dismiss() {
        if (viewStub != null) {
            viewStub.setVisibility(View.GONE);
        }
    }
}
