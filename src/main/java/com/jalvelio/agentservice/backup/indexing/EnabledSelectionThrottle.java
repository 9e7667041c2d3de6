package com.jalvelio.agentservice.backup.indexing;

import org.apache.log4j.Logger;

/**
 * Enabled version of the SelectionThrottle
 * <p>
 * Forces a pause at regular intervals.
 * <p>
 *
 */
class EnabledSelectionThrottle implements SelectionThrottle
{
    private final static Logger log = Logger.getLogger( EnabledSelectionThrottle.class );
    /** Work time in ms between pauses */
    private static final long WorkTime = 200L;
    /**
     * Starts at 0, so the first delay() call sleeps at once.
     */
    private long nextSleepTime;
    /** Minimum delay in ms */
    private static final long MinimumDelayGranularity = 20L;
    private final long delayTime;

    /**
     * Create new instance.
     * 
     * @param delayTimePerWorkSlotInPercentagePoints the delay as a percentage of the WorkTime. 
     * A delay of 50 will give a delay of 100 ms. A delay of 100 will give a delay of 200 ms.
     * The delay is never less than MinimumDelayGranularity.
     */
    EnabledSelectionThrottle( long delayTimePerWorkSlotInPercentagePoints )
    {
        if ( delayTimePerWorkSlotInPercentagePoints <= 0L )
        {
            throw new IllegalArgumentException( "delay must be positive" );
        }
        // Example: 50 gives 200*50/100 = 100 ms; 5 gives 10 ms, raised to the 20 ms floor.
        delayTime = Math.max( MinimumDelayGranularity, WorkTime * 
                delayTimePerWorkSlotInPercentagePoints / 100L );
        log.debug( "Selection throttle delay time: " + delayTime );
    }
    
    /** 
     * Issues delay if time to delay.
     */
    @Override
    public void delay() throws InterruptedException
    {
        long now = System.currentTimeMillis();
        // Between sleeps the call only reads the clock, so frequent calls stay cheap.
        if ( now <=  nextSleepTime )
        {
            return;
        }
        // Counted from before the sleep, so about WorkTime ms of work follow each delayTime ms
        // pause.
        nextSleepTime = now + WorkTime + delayTime; 
        Thread.sleep( delayTime );
    }
}
