package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentframework.index.indexing.InclusionAuthority;
import com.jalvelio.agentframework.index.indexing.InclusionMethod;

/**
 * Traces the reason for a file/dir inclusion.
 * 
 *
 */
public class InclusionTrace
{
    /** The source of the inclusion */
    public InclusionAuthority authority;
    /** The nature of the inclusion */
    public InclusionMethod method;

    /**
     * Create with USER authority and SPECIFIC_INCLUDE method.
     */
    public InclusionTrace() 
    {
        // Fields are public and mutable; callers may overwrite both after construction.
        authority = InclusionAuthority.USER;
        method = InclusionMethod.SPECIFIC_INCLUDE;
    }
    
    /**
     * Create with profiling authority and SPECIFIC_INCLUDE 
     * if profilingIncluded is true and user authority otherwise.
     * 
     * @param profilingIncluded if true then profiling authority is set
     */
    public InclusionTrace( boolean profilingIncluded )
    {
        // Both branches use SPECIFIC_INCLUDE; only the authority depends on the flag.
        if ( profilingIncluded )
        {
            authority = InclusionAuthority.PROFILING;
            method = InclusionMethod.SPECIFIC_INCLUDE;
        }
        else
        {
            authority = InclusionAuthority.USER;
            method = InclusionMethod.SPECIFIC_INCLUDE;
        }
    }

}
