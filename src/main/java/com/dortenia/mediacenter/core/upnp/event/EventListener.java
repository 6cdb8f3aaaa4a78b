package com.dortenia.mediacenter.core.upnp.event;

/**
 * Receives each property of the event notifications a control point gets for its subscriptions.
 */
public interface EventListener {
    void eventNotifyReceived(String uuid, long seq, String varName, String value);
}
