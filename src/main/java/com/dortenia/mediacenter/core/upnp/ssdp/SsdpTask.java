package com.dortenia.mediacenter.core.upnp.ssdp;

/**
 * A unit of SSDP work run by {@link SsdpTaskManager}. A replacing task makes the pending tasks for
 * its location that are not replacing redundant.
 */
public abstract class SsdpTask implements Runnable {
    private volatile boolean replacing;

    public boolean isReplacing() {
        return replacing;
    }

    public void setReplacing(boolean replacing) {
        this.replacing = replacing;
    }

    public abstract void cancel();

    public abstract String getLocation();

    public abstract boolean isFinished();
}
