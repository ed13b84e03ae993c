/*
 * Shows a non-cancelable loading dialog: a fixed circle image turned by a rotate animation, with a
 * text below it. The text is resolved at construction, while the views are found, filled and
 * animated in onCreate, the first time the dialog is shown.
 */
package com.qihoo.magic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.magic.R;

/**
 * Loading 提示dialog
 */
public class LoadingDialog extends Dialog {
    //图标
    ImageView mLoadingIcon;
    TextView mViewTxt;

    private final CharSequence mTxt;

    public LoadingDialog(Context context, int txtId) {
        this(context, context.getResources().getText(txtId));
    }

    public LoadingDialog(Context context, CharSequence txt) {
        super(context, R.style.common_dialog);
        mTxt = txt;
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.layout_toast_with_top_icon);
            mLoadingIcon = (ImageView)findViewById(R.id.toast_icon);
            mLoadingIcon.setImageResource(R.drawable.loading_circle);
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate_loading);
            // Starting the animation in onCreate means it is already running when the dialog first
            // appears.
            mLoadingIcon.startAnimation(anim);
            mViewTxt = (TextView) findViewById(R.id.toast_txt);
            mViewTxt.setText(mTxt);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            // Returning false without calling super keeps the back key from reaching Dialog's own
            // handling, so back never closes it.
            case KeyEvent.KEYCODE_BACK :
                return false;
            default:
                return super.dispatchKeyEvent(event);
        }
    }
}
