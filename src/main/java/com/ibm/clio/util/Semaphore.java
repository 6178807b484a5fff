package com.ibm.clio.util;

import java.util.Vector;

/**
 * Exclusive lock for the model. acquireExclusive hands out a token, and the
 * lock is free again once every token handed out has been released. The
 * owning thread may acquire again (each time it gets a new token). Releasing
 * null or a token already released does nothing.
 */
public class Semaphore {

    private String name;
    /** thread holding the lock, null when free */
    private volatile Thread owner;
    /** tokens handed out and not yet released */
    private Vector tokens;

    public Semaphore(String name) {
        this.name = name;
        owner = null;
        tokens = new Vector();
    }

    /**
     * Waits until the lock is free or held by the current thread, then takes
     * it and returns the token to release it with.
     */
    public synchronized Object acquireExclusive() throws InterruptedException {
        Thread me = Thread.currentThread();
        while (owner != null && owner != me) {
            wait();
        }
        owner = me;
        Object token = new Object();
        tokens.addElement(token);
        return token;
    }

    /**
     * Gives back the lock taken with token. Null and tokens already released
     * are ignored.
     */
    public synchronized void release(Object token) {
        if (token == null || !tokens.removeElement(token))
            return;
        if (tokens.isEmpty()) {
            owner = null;
            notifyAll();
        }
    }

    /**
     * True when the lock is free or held by the current thread. Never waits.
     */
    public boolean couldShare() {
        Thread o = owner;
        return o == null || o == Thread.currentThread();
    }

    public String toString() {
        return name;
    }
}
