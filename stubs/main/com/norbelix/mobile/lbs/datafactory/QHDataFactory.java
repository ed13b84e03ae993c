package com.norbelix.mobile.lbs.datafactory;

/**
 * Stand-in for the map SDK's data factory (outside code, not in the sources), which shares map
 * data with peer apps. Plain: there are no peers, so init and done have nothing to start or stop.
 */
public class QHDataFactory {

	private static final QHDataFactory instance = new QHDataFactory();

	public static QHDataFactory getSingletonInstance() {
		return instance;
	}

	public void init() {
	}

	public void done() {
	}
}
