/*
 * Base row holder that keeps a root view and lets subclasses bind a record and a time label to it.
 */
package com.qihoo.safetravel.view.viewholder;

import android.view.View;

public abstract class BaseChatViewHolder<Data> {
	View rootView;

	public BaseChatViewHolder(View rootView) {
		this.rootView = rootView;
	}

	public final <T> T findViewById(int id) {
		T v = (T) rootView.findViewById(id);
		return v;
	}

	public abstract void onRefreshView(Data data, String time);
}
