/*
 * Concrete pull-to-refresh wrapper around an InternalExpandableListView, which routes empty-view
 * calls back to the wrapper's holder. It also publishes the list's context menu info, which View
 * keeps protected.
 */
package com.qihoo.safetravel.view.pullrefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ExpandableListView;

public class PullToRefreshExpandableListView extends PullToRefreshAdapterViewBase<ExpandableListView>
{

	public PullToRefreshExpandableListView(Context context) 
	{
		super(context);
	}

	public PullToRefreshExpandableListView(Context context, int mode) 
	{
		super(context, mode);
	}

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	@Override
	protected final ExpandableListView createRefreshableView(Context context, AttributeSet attrs) 
	{
		ExpandableListView view;
			view = new InternalExpandableListView(context, attrs);

		// Gives the list the framework's standard list id.
		view.setId(android.R.id.list);
		return view;
	}
	
	@Override
	public ContextMenu.ContextMenuInfo getContextMenuInfo() {
		// The cast holds because createRefreshableView, which is final, always builds an
		// InternalExpandableListView.
		return ((InternalExpandableListView) getRefreshableView()).getContextMenuInfo();
	}
	
	class InternalExpandableListView extends ExpandableListView implements EmptyViewMethodAccessor 
	{
		public InternalExpandableListView(Context context, AttributeSet attrs) 
		{
			super(context, attrs);
		}

		@Override
		public void setEmptyView(View emptyView) 
		{
			// Routes external calls to the wrapper so the empty view is placed in the holder, not
			// only registered on the list.
			PullToRefreshExpandableListView.this.setEmptyView(emptyView);
		}
		
		@Override
		public void setEmptyViewInternal(View emptyView) 
		{
			super.setEmptyView(emptyView);
		}
		
		@Override
		public ContextMenu.ContextMenuInfo getContextMenuInfo() {
			// Widens the list's protected getContextMenuInfo to public so the outer wrapper can
			// call it.
			return super.getContextMenuInfo();
		}
		
	}
	

}
