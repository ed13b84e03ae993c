// Stand-in for the IM SDK (io.rong.push.notification.PushMessageReceiver, outside code): the
// receiver the SDK's push broadcasts reach; it hands each one to the arrived or clicked callback.
package io.rong.push.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION_ARRIVED = "io.rong.push.intent.MESSAGE_ARRIVED";
	public static final String ACTION_CLICKED = "io.rong.push.intent.MESSAGE_CLICKED";

	@Override
	public void onReceive(Context context, Intent intent) {
		PushNotificationMessage message = (PushNotificationMessage) intent.getSerializableExtra("message");
		if (ACTION_ARRIVED.equals(intent.getAction())) {
			// The callbacks' return values are ignored, so no default notification is shown or
			// opened here, whatever they return.
			onNotificationMessageArrived(context, message);
		} else if (ACTION_CLICKED.equals(intent.getAction())) {
			onNotificationMessageClicked(context, message);
		}
	}

	public abstract boolean onNotificationMessageArrived(Context context, PushNotificationMessage message);

	public abstract boolean onNotificationMessageClicked(Context context, PushNotificationMessage message);
}
