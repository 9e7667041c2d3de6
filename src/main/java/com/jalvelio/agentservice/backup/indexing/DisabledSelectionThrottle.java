package com.jalvelio.agentservice.backup.indexing;

/**
 * Disabled version of SelectionThrottle.  
 * <p>
 * Does nothing
 * 
 *
 */
class DisabledSelectionThrottle implements SelectionThrottle
{
    /**
     * Never sleeps or checks interruption, so it never throws.
     */
    @Override
    public void delay() throws InterruptedException
    {
        //Empty by design
    }    
}
