/*
 * A checked exception that carries only the exception that caused it.
 */
package com.dortenia.mediacenter.core.upnp.device;

public class InvalidDescriptionException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidDescriptionException(Exception cause) {
        super(cause);
    }
}
