/*
 * A checked exception that either wraps another exception as its cause or carries a message.
 */
package com.dortenia.mediacenter.core.xml;

public class ParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParserException(Exception e) {
        super(e);
    }

    public ParserException(String message) {
        super(message);
    }
}
