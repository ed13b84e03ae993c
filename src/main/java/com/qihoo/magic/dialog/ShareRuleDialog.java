/*
 * Shows a fixed layout in the common dialog style, set in the constructor so it is ready before
 * show.
 */
package com.qihoo.magic.dialog;

import android.app.Dialog;
import android.content.Context;

import com.qihoo.magic.R;

public class ShareRuleDialog extends Dialog {
    public ShareRuleDialog(Context context) {
        super(context, R.style.common_dialog);
        setContentView(R.layout.dialog_share_rule);
    }
}
