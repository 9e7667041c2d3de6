package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentframework.index.indexing.InclusionAuthority;
import com.jalvelio.agentframework.index.indexing.InclusionMethod;

/**
 * Class representing an inclusion candidate (maybe not an actual inclusion).
 * Holds a set of values:
 * A candidate inclusion, an inclusion authority of this candidate and the inclusion method.
 * 
 *
 * @param <T> Type of candidate inclusion
 */
public class InclusionCandidate< T >
{
    /**
     * Immutable holder. No argument is checked, so any field may be null.
     */
    private final InclusionAuthority authority;
    private final InclusionMethod inclusionmethod;
    private final T candidate;
    

    /**
     * Creates new instance of InclusionCandidate.
     * 
     * @param candidate the candidate inclusion
     * @param authority the authority of the included file/dir
     * @param inclusionmethod the inclusion method
     */
    public InclusionCandidate( T candidate, 
                               InclusionAuthority authority, 
                               InclusionMethod inclusionmethod )
    {
        this.authority = authority;
        this.inclusionmethod = inclusionmethod;
        this.candidate = candidate;
    }

    /**
     * Returns the candidate inclusion.
     * 
     * @return candidate
     */
    public T getCandidate()
    {
        return candidate;
    }

    /**
     * Returns the authority of this inclusion candidate.
     * 
     * @return the authority
     */
    public InclusionAuthority getAuthority()
    {
        return authority;
    }

    /**
     * Returns the inclusion method.
     * @return the inclusion method
     */
    public InclusionMethod getInclusionmethod()
    {
        return inclusionmethod;
    }

    @Override
    public String toString()
    {
        // Prints in the order authority, method, candidate, e.g. "[USER, SPECIFIC_INCLUDE, x]".
        return String.format( "[%s, %s, %s]", authority, inclusionmethod, candidate );
    }
}
