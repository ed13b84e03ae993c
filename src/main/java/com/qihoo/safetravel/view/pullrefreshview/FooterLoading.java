/*
 * Inflates the pull-to-refresh footer layout into this FrameLayout and exposes its
 * FooterLoadingSns progress view as a public final field.
 */
package com.qihoo.safetravel.view.pullrefreshview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.magic.R;
import com.qihoo.safetravel.view.loading.FooterLoadingSns;

public class FooterLoading extends FrameLayout
{
	private Context	        mContext;
	private RelativeLayout pullToRefreshLayout;
	
	public final FooterLoadingSns	mFooterProgress;
	private TextView	    mFooterTimeText;
	
	public FooterLoading(Context context)
	{
		super(context);
		mContext = context;
		// Inflating with this as the root attaches the layout here and returns this frame, so
		// header is this view and lookups search its children.
		ViewGroup header = (ViewGroup)LayoutInflater.from(mContext).inflate(R.layout.pull_to_refresh_footer_sns, this);
		
		pullToRefreshLayout = (RelativeLayout)header.findViewById(R.id.pull_to_refresh_layout);
		
		mFooterProgress = (FooterLoadingSns) header.findViewById(R.id.pull_to_refresh_progress);
		mFooterTimeText = (TextView) header.findViewById(R.id.pull_to_refresh_time_text);
	}
	
	public void setTextColor(int color)
	{
	}
}
