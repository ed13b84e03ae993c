package com.norbelix.alliance;

import android.content.Context;

/**
 * Stand-in for the partner-app wake-up SDK (outside code, not in the sources). Plain: the host
 * has no partner apps to wake, so nothing is started and the listener is not called.
 */
public class QihooAliveApi {

	public static void awakeServicesDelay(Context context, int delayMillis, OnStartServiceListener listener) {
	}
}
