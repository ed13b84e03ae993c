/*
 * Same wrapper as LoadingViewSns, but it inflates loading_view_transplant_sns and forwards
 * visibility to its LoadingBaseSns.
 */
package com.qihoo.safetravel.view.loading;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.qihoo.magic.R;

public class LoadingViewTransplantSns extends RelativeLayout {
	
	private Context context;
	private RelativeLayout view;
	private LoadingBaseSns loadingBase;

	public LoadingViewTransplantSns(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// With no root given, the inflated layout's parameters are replaced by the MATCH_PARENT
		// ones passed to addView.
		view = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.loading_view_transplant_sns, null);
		loadingBase = (LoadingBaseSns) view.findViewById(R.id.fullLoadingPageProBar);
		addView(view,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setVisibility(int arg0) {
		super.setVisibility(arg0);
		loadingBase.setVisibility(arg0);

	}
}
