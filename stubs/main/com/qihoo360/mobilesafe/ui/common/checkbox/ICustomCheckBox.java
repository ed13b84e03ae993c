// Stand-in for the common UI kit's check box face (com.qihoo360.mobilesafe.ui.common.checkbox.ICustomCheckBox):
// the checked state and its listener, as the settings screen uses them.
package com.qihoo360.mobilesafe.ui.common.checkbox;

import android.view.View;

public interface ICustomCheckBox {

    void setChecked(boolean checked);

    void setOnCheckedChangedListener(OnCheckChangedListener listener);

    interface OnCheckChangedListener {
        void onCheckChanged(View v, boolean checked);
    }
}
