/*
 * Starts QSRAutoService for each broadcast this receiver gets, ignoring the intent's contents.
 */
package com.qihoo.srautosdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class QUserPresentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, QSRAutoService.class);
		context.startService(service);
	}

}
