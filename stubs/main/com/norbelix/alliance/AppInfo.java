package com.norbelix.alliance;

/**
 * Stand-in for the partner-app wake-up SDK (outside code): one partner app that was woken.
 */
public class AppInfo {

	public String packageName;
}
