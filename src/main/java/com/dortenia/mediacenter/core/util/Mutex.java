package com.dortenia.mediacenter.core.util;

/**
 * A lock that is not reentrant: a second lock() waits for unlock(), whatever the thread.
 */
public class Mutex {
    private boolean locked;

    public synchronized void lock() {
        while (locked) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        locked = true;
    }

    public synchronized void unlock() {
        locked = false;
        notifyAll();
    }
}
