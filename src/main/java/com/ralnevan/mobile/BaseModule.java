/*
 * start() makes a fresh storage on each call, so storage is null before the first start and
 * replaced on each restart. stop() only clears the flag, which is volatile so other threads see
 * the change.
 */
package com.ralnevan.mobile;

/**
 * One job of the monitor, named by its tag, with the storage of its records. It runs from start()
 * until stop().
 */
public abstract class BaseModule {
    protected DataStore storage;
    private volatile boolean running;

    protected abstract DataStore createStorage();

    public abstract String getTag();

    public void start() {
        storage = createStorage();
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
