package com.jalvelio.agentservice.backup.indexing;

/**
 * Selection throttle handling throttling during backup.
 * 
 *
 */
public interface SelectionThrottle 
{
    /**
     * Issue delay. May be called by selection indexer collecting files. 
     * The implementation may choose to delay and or check for interruption.
     * Thus the call is neither considered to delay nor check for interruption every time
     * it is issued.
     * 
     * @throws InterruptedException if the thread was interrupted while delaying or checking
     * for interruption
     */
    void delay() throws InterruptedException;
}
