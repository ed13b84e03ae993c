package com.norbelix.alliance;

import java.util.List;

/**
 * Stand-in for the partner-app wake-up SDK (outside code): the apps one wake-up reached.
 */
public class Result {

	public List<AppInfo> appList;
}
