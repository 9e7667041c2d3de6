package com.jalvelio.agentservice.process;

/**
 * Reports and switches background IO mode. Call isSupported first, since the unsupported
 * implementation throws from every other method.
 */
public interface IoPriority {

    boolean isSupported();

    boolean isNormal();

    boolean isBackground();

    /**
     * Sets the IO priority of the current (Java) Thread to BACKGROUND. This only works on
     * Windows Vista or above.
     */
    void beginBackground() throws IoPriorityChangeException;

    /**
     * Sets the IO priority of the current (Java) Thread to NORMAL. This only works on
     * Windows Vista or above.
     */
    void endBackground() throws IoPriorityChangeException;
}
