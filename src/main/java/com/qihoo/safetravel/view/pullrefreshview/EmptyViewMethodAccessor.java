/*
 * Lets a list view send setEmptyView to its owning wrapper while the wrapper still reaches the
 * list's own version through setEmptyViewInternal.
 */
package com.qihoo.safetravel.view.pullrefreshview;

import android.view.View;

public interface EmptyViewMethodAccessor
{
	public void setEmptyView(View emptyView);
	
	public void setEmptyViewInternal(View emptyView);
}
