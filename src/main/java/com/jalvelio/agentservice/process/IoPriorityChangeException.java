/*
 * Checked exception thrown when moving the calling thread into or out of background IO mode fails;
 * it carries a message, a cause, both or neither.
 */
package com.jalvelio.agentservice.process;

public class IoPriorityChangeException extends Exception {

    public IoPriorityChangeException() {
    }

    public IoPriorityChangeException(String message) {
        super(message);
    }

    public IoPriorityChangeException(String message, Throwable cause) {
        super(message, cause);
    }

    public IoPriorityChangeException(Throwable cause) {
        super(cause);
    }
}
