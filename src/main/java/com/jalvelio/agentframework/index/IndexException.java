/*
 * Checked exception for index read and write failures, built from a message, a cause, or both.
 */
package com.jalvelio.agentframework.index;

/**
 * Failure while reading or writing a backup index.
 */
public class IndexException extends Exception {

    /**
     * Exceptions are serializable, so a declared id pins the class version of the serialized form.
     */
    private static final long serialVersionUID = -2622893419211745391L;

    public IndexException(String message) {
        super(message);
    }

    public IndexException(Throwable cause) {
        super(cause);
    }

    public IndexException(String message, Throwable cause) {
        super(message, cause);
    }
}
