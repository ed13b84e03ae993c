// Stand-in for the common UI kit's switch row (com.qihoo360.mobilesafe.ui.common.layout.CommonListRowSwitcher):
// a CommonListRow1 with a plain check box on the right; a tap on the row turns it and tells the
// listener.
package com.qihoo360.mobilesafe.ui.common.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import com.qihoo360.mobilesafe.ui.common.checkbox.ICustomCheckBox;

public class CommonListRowSwitcher extends CommonListRow1 implements ICustomCheckBox {
    private final CheckBox mCheckBox;
    private OnCheckChangedListener mListener;

    public CommonListRowSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCheckBox = new CheckBox(context);
        mCheckBox.setClickable(false);
        addView(mCheckBox);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBox.setChecked(!mCheckBox.isChecked());
                if (mListener != null) {
                    mListener.onCheckChanged(CommonListRowSwitcher.this, mCheckBox.isChecked());
                }
            }
        });
    }

    @Override
    public void setChecked(boolean checked) {
        mCheckBox.setChecked(checked);
    }

    @Override
    public void setOnCheckedChangedListener(OnCheckChangedListener listener) {
        mListener = listener;
    }
}
