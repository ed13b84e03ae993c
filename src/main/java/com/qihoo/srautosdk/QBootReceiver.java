/*
 * Starts QSRAutoService for every broadcast it receives, without checking the intent's action.
 */
package com.qihoo.srautosdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class QBootReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context,QSRAutoService.class));
	}

}
