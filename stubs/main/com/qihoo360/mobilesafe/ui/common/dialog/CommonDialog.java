// Stand-in for the common UI kit's dialog (com.qihoo360.mobilesafe.ui.common.dialog.CommonDialog):
// a plain dialog with a content text and a cancel and an OK button (android.R.id.button2 and
// button1); no kit styling.
package com.qihoo360.mobilesafe.ui.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CommonDialog extends Dialog {
    private final TextView mContent;
    private final Button mBtnCancel;
    private final Button mBtnOk;

    public CommonDialog(Context context) {
        super(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        mContent = new TextView(context);
        root.addView(mContent);
        LinearLayout buttons = new LinearLayout(context);
        mBtnCancel = new Button(context);
        mBtnOk = new Button(context);
        mBtnCancel.setId(android.R.id.button2);
        mBtnOk.setId(android.R.id.button1);
        buttons.addView(mBtnCancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(mBtnOk, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
    }

    public void setContentTxt(CharSequence text) {
        mContent.setText(text);
    }

    public void setBtnCancel(CharSequence text, View.OnClickListener listener) {
        mBtnCancel.setText(text);
        mBtnCancel.setOnClickListener(listener);
    }

    public void setBtnOk(CharSequence text, View.OnClickListener listener) {
        mBtnOk.setText(text);
        mBtnOk.setOnClickListener(listener);
    }
}
