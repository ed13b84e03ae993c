/*
 * Callback that receives the whole VolleyResponse once a request returns.
 */
package com.qihoo.safetravel.net.callbacks;

public interface LrCallback {
	/**
	 * 请求返回的时候回调
	 */
	public void onFinish(VolleyResponse response);
}
