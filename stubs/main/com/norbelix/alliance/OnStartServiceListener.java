package com.norbelix.alliance;

/**
 * Stand-in for the partner-app wake-up SDK (outside code): told when a wake-up is done.
 */
public interface OnStartServiceListener {

	void onStartSuccess(Result result);
}
