package com.jalvelio.agentservice.backup.indexing;

import org.apache.log4j.Logger;

/**
 * Service class for providing selection throttle.
 *
 */
public class SelectionThrottleProvider
{
    private final static Logger log = Logger.getLogger( SelectionThrottleProvider.class ); 
    /**
     * Get new throttle calculated from throttle parameter.
     * 
     * @param delayTimePerWorkSlotInPercentagePoints the delay as a percentage of the work time. 
     * A value less or equal <code>0</code> will disable throttle. 
     * @return the new throttler. Never <code>null</code> 
     */
    public SelectionThrottle getThrottle( int delayTimePerWorkSlotInPercentagePoints )
    {
        // Zero or negative disables throttling; the enabled throttle would reject such values
        // anyway.
        if ( delayTimePerWorkSlotInPercentagePoints <= 0 )
        {
            log.debug( "Selection throttle: disabled" );
            return new DisabledSelectionThrottle();
        }
        log.debug( "Selection throttle: enabled" );
        // Only positive values reach here, which EnabledSelectionThrottle requires.
        return new EnabledSelectionThrottle( delayTimePerWorkSlotInPercentagePoints );
    }
}
