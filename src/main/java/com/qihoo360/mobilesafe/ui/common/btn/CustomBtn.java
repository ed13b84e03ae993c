/*
 * Base for the common buttons. Through its two-argument constructor it makes the view focusable,
 * clickable, text-centered, 44 dp tall and sized from a font dimension resource. It also computes
 * the 18 dp side padding that subclasses read in their own initView. Converted sizes are cached in
 * static fields.
 */
package com.qihoo360.mobilesafe.ui.common.btn;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.qihoo.magic.R;
import com.qihoo360.mobilesafe.ui.common.other.CommonRippleButton;
import com.qihoo360.mobilesafe.ui.common.other.CommonUIUtils;

/**
 * 具体按钮的基类，不对外暴露
 *
 */
class CustomBtn extends CommonRippleButton{

    public CustomBtn(Context context) {
        super(context);
    }
    
    public CustomBtn(Context context, AttributeSet attrs) {
        super(context, attrs,-1);
        init();
        
    }

    private void init(){
        setFocusable(true);
        setClickable(true);
        setGravity(Gravity.CENTER);
        // Zero means not yet computed; the value comes from the first button's context and is
        // reused for the process.
        if(sHeight == 0){
            sHeight = CommonUIUtils.dip2px(getContext(), 44);
        }
        setHeight(sHeight);
        if(sPaddingLR == 0){
            sPaddingLR = CommonUIUtils.dip2px(getContext(), 18);
        }
        if(sFontSize == 0){
        	sFontSize = getResources().getDimension(R.dimen.common_font_size_d);
        }
		setTextSize(TypedValue.COMPLEX_UNIT_PX, sFontSize);
    }
    
    private static int sHeight;
    protected static int sPaddingLR;
    private static float sFontSize;
}
