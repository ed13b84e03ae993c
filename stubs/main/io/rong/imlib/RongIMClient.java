// Stand-in for the IM SDK (io.rong.imlib.RongIMClient, outside code): only the listener type that
// QPushHandlerService implements. Nothing in the tree connects, so no connect logic here.
package io.rong.imlib;

import io.rong.imlib.model.Message;

public class RongIMClient {

	/** Told of each message received; left is how many are still waiting. */
	public interface OnReceiveMessageListener {
		boolean onReceived(Message message, int left);
	}
}
