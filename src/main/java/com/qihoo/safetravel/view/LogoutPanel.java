/*
 * Shows a logout confirmation panel that is inflated from a ViewStub the first time it is needed.
 * logOut stores the caller's callback and reveals the panel. Tapping submit hides it, logs the
 * account out and reports true to that callback. Tapping cancel only hides it.
 */
package com.qihoo.safetravel.view;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.R;
import com.qihoo.magic.account.AccountUtil;
import com.qihoo.safetravel.net.callbacks.ActionCallback;

public class LogoutPanel implements View.OnClickListener{

    private TextView cancel;
    private TextView submit;
    private ViewStub viewStub;
    private View view;
    public ActionCallback actionCallback;

    public LogoutPanel(ViewStub viewStub) {
        this.viewStub = viewStub;
    }

    public void logOut(ActionCallback actionCallback) {
        this.actionCallback = actionCallback;
        try {
            if (viewStub != null) {
                // A ViewStub can be inflated only once, so later calls make the stub and the kept
                // view visible again instead of inflating.
                if (view != null) {
                    viewStub.setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view = viewStub.inflate();
                    // The panel root gets this listener too, so its clicks reach onClick, which
                    // acts only on the two button ids.
                    view.setOnClickListener(this);
                    viewStub.setVisibility(View.VISIBLE);
                    cancel = (TextView) view.findViewById(R.id.tv_cancel);
                    cancel.setOnClickListener(this);
                    submit = (TextView) view.findViewById(R.id.tv_submit);
                    submit.setOnClickListener(this);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 退出登录
     */
    public void logout() {
        AccountUtil.logout(DockerApplication.getAppContext());
        // Reports success through the callback stored by the most recent logOut call, after
        // AccountUtil.logout has returned.
        actionCallback.onFinish(true);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.tv_submit:
                    // The panel is hidden before logout runs, so it is already gone when the
                    // callback fires.
                    viewStub.setVisibility(View.GONE);
                    logout();
                    break;
                case R.id.tv_cancel:
                    viewStub.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
