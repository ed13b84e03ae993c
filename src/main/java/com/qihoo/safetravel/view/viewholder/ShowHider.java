/*
 * Pairs an anchor view with an int recorded as its hidden position; it only holds these two
 * values.
 */
package com.qihoo.safetravel.view.viewholder;

import android.view.View;

public class ShowHider {
	public View anchor;
	public int hiddenPosition;

	public ShowHider(View anchor, int hiddenPosition) {
		this.anchor = anchor;
		this.hiddenPosition = hiddenPosition;
	}
}
