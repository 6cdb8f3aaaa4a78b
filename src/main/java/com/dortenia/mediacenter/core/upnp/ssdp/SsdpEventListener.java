package com.dortenia.mediacenter.core.upnp.ssdp;

/**
 * Handles a received SSDP packet once its task runs.
 */
public interface SsdpEventListener {
    void onTaskComplete(SsdpSearchRequest packet);
}
