/*
 * Gives each write status its text, which is the constant's own name, e.g. "NOT_WRITABLE".
 */
package com.dortenia.mediacenter.core.dlna.enumeration;

/**
 * The values of upnp:writeStatus.
 */
public enum WriteStatus {
    WRITABLE, PROTECTED, NOT_WRITABLE, UNKNOWN, MIXED;

    public String getValue() {
        return name();
    }
}
