/*
 * Groups simple list holders that wrap a layout view and look up children in it by id.
 */
package com.qihoo.safetravel.view.viewholder;

import android.view.View;
import android.widget.TextView;

public class ViewHolders {

	public abstract static class Basic {
		public View layout;

		/**
		 * Unchecked cast: a wrong target type fails with ClassCastException at the caller's
		 * assignment.
		 */
		public <T> T findView(int resid) {
			return (T) layout.findViewById(resid);
		}

		public View findViewById(int resid) {
			return layout.findViewById(resid);
		}

		public <T> T parseView(int resid) {
			return findView(resid);
		}

		/**
		 * Returns 0 unless a subclass overrides it.
		 */
		public int getBaseType() {
			return 0;
		}
	}

	public static class Empty extends Basic {
		public TextView _text;

	}

	public static class Bottom extends Basic {
		public TextView _text;

	}

}
