/*
 * Shows a non-cancelable dialog with a text and, optionally, an icon above it, built from a shared
 * layout. The constructors only store the text and icon resource. The views are looked up and
 * filled in onCreate, so they stay null until the dialog is first shown. The back key is swallowed
 * so it cannot dismiss the dialog.
 */
package com.qihoo.magic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.magic.R;

/**
 * alert提示dialog
 */
public class HintDialog extends Dialog {
    //图标
    ImageView mLoadingIcon;
    TextView mViewTxt;

    private final CharSequence mTxt;
    /**
     * -1 marks that no icon was given; the text-only constructors leave it so, and onCreate then
     * skips setting the icon.
     */
    private int mIconRes = -1;

    public HintDialog(Context context, CharSequence txt, int iconRes) {
        super(context, R.style.common_dialog);
        mTxt = txt;
        mIconRes = iconRes;
        setCancelable(false);
    }

    public HintDialog(Context context, int txtId) {
        this(context, context.getResources().getText(txtId));
    }

    public HintDialog(Context context, CharSequence txt) {
        super(context, R.style.common_dialog);
        mTxt = txt;
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.layout_toast_with_top_icon);
            if (mIconRes != -1) {
                mLoadingIcon = findViewById(R.id.toast_icon);
                mLoadingIcon.setImageResource(mIconRes);
            }
            mViewTxt = findViewById(R.id.toast_txt);
            mViewTxt.setText(mTxt);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK :
                return false;
            default:
                return super.dispatchKeyEvent(event);
        }
    }
}
