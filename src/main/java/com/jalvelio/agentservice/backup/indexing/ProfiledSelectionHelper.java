package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentframework.selection.SelectionPreference;
import com.jalvelio.agentframework.selection.filters.Filter;
import com.jalvelio.agentframework.selection.filters.Passages;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Helper class for profiled basic selection.
 * <p>
 * This class contains only utility functions specific for profiled selection.
 * 
 *
 */
public class ProfiledSelectionHelper
{
    /**
     * Cache of the last filter array and its union, keyed by array identity. A different array
     * rebuilds it; changed contents in the same array are not noticed.
     */
    private Filter[] profiledFilters;
    private Passages[] pass;
    private Passages combined;
    private final SelectionIndexerContext context;
    private final Pattern pathComponentSplitPattern = Pattern.compile( "\\" + File.separator );
    /**
     * Scratch buffer reused by each call, so one instance must not be used by several threads at
     * once.
     */
    private final StringBuilder b = new StringBuilder();
    
    /** Create new with context enclosing current backup set. */
    public ProfiledSelectionHelper( SelectionIndexerContext context )
    {
        this.context = context;
    }
    
    /**
     * Verifies if <code>filename</code> can pass profiles filters.
     * 
     * @param profiledFilters the profile filters
     * @param filename the file name
     * @return whether file pattern filters pass the filename
     */
    public boolean isProfileFilterIncluded( Filter[] profiledFilters, String filename )
    {
        // With no filters nothing can pass.
        if ( profiledFilters == null )
        {
            return false;
        }
        if ( this.profiledFilters != profiledFilters )
        {
            pass = new Passages[profiledFilters.length];
            for ( int i = 0; i < pass.length; ++i )
            {
                pass[i] = profiledFilters[i].getPassages();
            }
            // The union is built once per filter array and then reused for every filename tested
            // against it.
            combined = Passages.union( pass );
            this.profiledFilters = (profiledFilters == null ) ? new Filter[0] : profiledFilters; 
        }
        return combined.canPass( filename );
    }
    
    /**
     * Test exclusion or inclusion by profiling.
     * An exclusion of any path component takes precedence over inclusions.
     * 
     * @param fullPath the full filename to test as String
     * @return EXCLUDE if excluded, INCLUDE if included and NONE otherwise
     */
    public SelectionPreference isProfiledIncludedOrExcluded( String fullPath )
    {
        if ( fullPath == null )
        {
            return SelectionPreference.NONE;
        }
        // Limit 0 drops trailing empty components; the regex escapes the separator since "\" is a
        // regex metacharacter.
        String[] pathComponents = pathComponentSplitPattern.split( fullPath, 0 );
        if ( pathComponents[ 0 ].length() == 0 )
        {
            pathComponents[ 0 ] = "/";
        }
        b.setLength( 0 );
        boolean profiledIncluded = false;
        // Do not test in reverse order since we inspect the entire path.
        for ( String e : pathComponents )
        {
            b.append( e ).append( File.separator );
            if ( context.isProfileExcludedDir( b.toString() ) )
            {
                // Any excluded prefix wins at once, even if a shorter prefix was profile-included.
                return SelectionPreference.EXCLUDE;
            }
            if ( context.isProfileIncludedDir( b.toString() ) )
            {
                profiledIncluded = true;
            }
        }
        if ( profiledIncluded )
        {
            return SelectionPreference.INCLUDE;
        }
        return SelectionPreference.NONE;
    }
}
