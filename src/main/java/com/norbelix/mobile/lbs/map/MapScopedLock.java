/*
 * One process-wide ReentrantLock reached through Instance(); each lock() must be matched by an
 * unlock() on the same thread, as ReentrantLock requires.
 */
package com.norbelix.mobile.lbs.map;

import java.util.concurrent.locks.ReentrantLock;

public class MapScopedLock {

	private static MapScopedLock instance;

	private ReentrantLock lock;

	static {
		instance = new MapScopedLock();
	}

	private MapScopedLock() {
		lock = new ReentrantLock();
	}

	public static MapScopedLock Instance() {
		return instance;
	}

	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}

}
