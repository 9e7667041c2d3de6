package com.jalvelio.agentservice.backup.indexing;

/**
 * Builder utility for selection decisions.
 * <p>
 * Instances are accumulating selection decisions from the global, profiling and user
 * selection sources. Each selection returns a new instance.
 * <p>
 * All selections are initially not selected.
 * 
 *
 */
public class FlagSetBuilder implements Cloneable
{
    /**
     * Flags are distinct powers of two so several can be ORed into one source; match requires
     * every bit of the flag.
     */
    private final static int NOT_SELECTED = 0;
    
    final static int INCLUDED = 1;
    private final static int EXCLUDED = 2;
    final static int FILTER_INCLUDED = 4;
    private final static int FILTER_EXCLUDED = 8;
    
    /** Profiling selection */
    final static int PROFILING = 16;
    /** User selection */
    final static int USER = 32;
    /** Global selection */
    private final static int GLOBAL = 64;
    
    /**
     * Immutable: select returns a new builder and leaves this one unchanged.
     */
    private final int globalSelection;
    private final int profileSelection;
    private final int userSelection;
    
    /**
     * Create new instance. Initial state: <code>notSelected, notSelected, notSelected</code>.
     */
    public FlagSetBuilder()
    {
        this.globalSelection = NOT_SELECTED;
        this.profileSelection = NOT_SELECTED;
        this.userSelection = NOT_SELECTED;
    }

    /**
     * Create new instance. 
     * @param global the global selection
     * @param profile the profiling selection
     * @param user the user selection
     */
    private FlagSetBuilder( int global, int profile, int user )
    {
        this.globalSelection = global;
        this.profileSelection = profile;
        this.userSelection = user;
    }

    /**
     * Creates a new instance with the same selections as <code>this</code>.
     * 
     * @return a new flagsetbuilder initialized with the same selections as <code>this</code> 
     */
    @Override   
    public FlagSetBuilder clone() 
    {
        return new FlagSetBuilder( globalSelection, profileSelection, userSelection );
    }
    
    /**
     * Instead of a flag use select to determine selection.
     * @param source the source of the selection, <code>PROFILING</code>, <code>USER</code> 
     * or <code>GLOBAL</code>
     * @param select one of <code>INCLUDED</code>, <code>FILTER_INCLUDED</code>,
     * ,<code>EXCLUDED</code> or <code>FILTER_EXCLUDED</code>
     * @return a new instance
     */
    public FlagSetBuilder select(int source, int select)
    {
        // Validated first so an unknown select value never reaches any bit field.
        switch ( select )
        {
        case INCLUDED:
        case EXCLUDED:
        case FILTER_INCLUDED:
        case FILTER_EXCLUDED:
            break;
        default:
            throw new IllegalArgumentException( "Illegal selection: " + select );
        }
        switch ( source )
        {
        case PROFILING:
            return new FlagSetBuilder( globalSelection, profileSelection | select, userSelection );
        case GLOBAL:
            return new FlagSetBuilder( globalSelection | select, profileSelection, userSelection );
        case USER:
            return new FlagSetBuilder( globalSelection, profileSelection, userSelection | select );
        default:
            throw new IllegalArgumentException( "Illegal selection: " + select );
        }       
    }

    private static boolean match( int selection, int flag )
    {
        // True only if all bits of flag are set; other bits in selection are ignored.
        return ( selection & flag ) == flag;
    }
    
    public boolean includedByProfiling()
    {
        return match( profileSelection, INCLUDED );
    }

    public boolean includedByProfilingFilter()
    {
        return match( profileSelection, FILTER_INCLUDED );
    }

    public boolean excludedByProfiling()
    {
        return match( profileSelection, EXCLUDED );
    }

    public boolean excludedByProfilingFilter()
    {
        return match( profileSelection, FILTER_EXCLUDED );
    }
    
    public boolean includedByUser()
    {
        return match( userSelection, INCLUDED );
    }

    public boolean includedByUserFilter()
    {
        return match( userSelection, FILTER_INCLUDED );
    }
    
    public boolean excludedByUser()
    {
        return match( userSelection, EXCLUDED );
    }

    public boolean excludedByUserFilter()
    {
        return match( userSelection, FILTER_EXCLUDED );
    }
    
    public boolean globallyExcluded()
    {
        return match( globalSelection, EXCLUDED );
    }

    /**
     * Determine exclusion.
     *  
     * @return whether the pathname is excluded
     */
    public boolean excluded()
    {     
        // Precedence: profiling exclusion, then profiling inclusion, then user inclusion, then
        // global or user exclusion. Filter flags play no part here.
        if ( excludedByProfiling() )
        {
            return true;
        }
        if ( includedByProfiling() )
        {
            return false;
        }
        //OK, nothing by profilingPrecedence
        if ( includedByUser() || includedByProfiling() )
        {
            return false;
        }
        // Example: USER INCLUDED with GLOBAL EXCLUDED is not excluded, because the user inclusion
        // was checked first.
        return globallyExcluded() || excludedByUser();
    }
    
    /** Determine inclusion.
     *  
     * @return whether the pathname is included
     */
    public boolean included()
    {     
        // Profiling decides first. Without it, any global exclusion or a true excluded() rules
        // inclusion out, and only a user inclusion can then include.
        if ( includedByProfiling() )
        {
            return true;
        }
        if ( excludedByProfiling() )
        {
            return false;
        }
        //OK, nothing by profilingPrecedence
        if ( globallyExcluded() || excluded() )
        {
            return false;
        }
        return includedByUser() || includedByProfiling();
    }
    
    private String selectToString( int select )
    {
        // Only a single flag gets a label; no flag or combined flags print as an empty string.
        switch ( select )
        {
        case INCLUDED:
            return "INCL";
        case EXCLUDED:
            return "EXCL";                
        case FILTER_INCLUDED:
            return "F-INCL";
        case FILTER_EXCLUDED:
            return "F-EXCL";                
        }
        return ""; 

    }
    
    @Override
    public String toString()
    {
        return "PRO=" + selectToString( profileSelection ) 
                + ", GLB=" + selectToString( globalSelection )
                + ", USR=" + selectToString( userSelection );
    }
}
