/*
 * Single-method callback that reports only whether an action succeeded.
 */
package com.qihoo.safetravel.net.callbacks;

public interface ActionCallback {

	public void onFinish(boolean success);
}
