/*
 * Styles a CustomBtn with the common_btn_1 background, its text color list and 6 dp rounded
 * corners. The superclass constructor runs first, so sPaddingLR is already set when initView
 * applies it as left and right padding.
 */
package com.qihoo360.mobilesafe.ui.common.btn;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import com.qihoo.magic.R;
import com.qihoo360.mobilesafe.ui.common.other.CommonUIUtils;

public class CommonBtn1 extends CustomBtn{

    public CommonBtn1(Context context) {
        this(context, null);
    }
    
    private static float sRoundRadius;
    private static ColorStateList sFontColor;

    public CommonBtn1(Context context, AttributeSet attrs) {
        super(context, attrs);
    	initView();
    }

    private void initView(){
        setBackgroundResource(R.drawable.common_btn_1);
        setPadding(sPaddingLR, 0, sPaddingLR, 0);
        
        // Color list and radius are cached statically after the first button, so later instances
        // reuse them.
        if(sFontColor == null){
        	sFontColor = getResources().getColorStateList(R.drawable.common_btn_1_txt_color);
        }
        setTextColor(sFontColor);
        
        if(sRoundRadius == 0){
        	sRoundRadius = CommonUIUtils.dip2px(getContext(), 6);
        }
        setRoundRadius(sRoundRadius);
    }

}
