package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.filters.Filter;

import java.io.File;
import java.util.Set;

/**
 * The selection indexer context.  This context will allow calculating 
 * backup selections.
 * 
 *
 */
public interface SelectionIndexerContext
{
    /**
     * Checks for interrupt and delays tests if necessary
     * 
     * @throws InterruptedException If interrupted
     */
    public void delayAndCheckForInterrupt() throws InterruptedException;
    
    /**
     * Gets the index model
     * 
     * @return the index model
     */
    public Sqlite2SelectionIndexingStore getIndexModel();
    
    /**
     * Gets the backup set
     * 
     * @return the backup set
     */
    public BackupSetI getBackupSet();

    /**
     * Gets whether profile file name exclude patterns are defined
     * 
     * @return <code>true</code> if profile file name exclude patterns are defined, <code>false</code> otherwise
     */
    public boolean definedProfileFileNameExcludePatterns();

    /**
     * Gets whether profile date exclusion is defined
     * 
     * @return <code>true</code> if date exclusion is defined, <code>false</code> otherwise
     */
    public boolean definedProfileDateExclusion();
    
    /**
     * Gets whether profile inclusions are defined
     * 
     * @return <code>true</code> if profile inclusions are defined, <code>false</code> otherwise
     */
    public boolean definedProfileInclusions();
    
    /**
     * Gets whether local date exclusion is defined
     * 
     * @return <code>true</code> if local date exclusion is defined, <code>false</code> otherwise
     */
    public boolean definedLocalDateExclusion();
    
    /**
     * Gets whether local file name exclude patterns are defined
     * 
     * @return <code>true</code> if local file name exclude patterns are defined, <code>false</code> otherwise
     */
    public boolean definedLocalFileNameExcludePatterns();

    /**
     * Gets whether local dir name excludes is defined
     * 
     * @return <code>true</code> if local dir name excludes is defined, <code>false</code> otherwise
     */
    public boolean definedLocalDirNameExcludes();
    
    /**
     * Gets the filters enforced on a specific dir
     * 
     * @param dir the dir
     * @return default bulk filters
     */
    public Filter[] getProfileFilters( File dir );

    /**
     * Gets the not-wholly excluded files in node. null if none
     * 
     * @param node the node to match
     * @return set of file names
     */
    public Set< String > getUserExcludedFiles( SelectionNode node );
    
    /**
     * Gets the user filters for this node.
     * 
     * @param node the node
     * @return filters
     */
    public SelectionRule[] getUserFilters( SelectionNode node );
    
    /**
     * Gets whether date is local excluded
     * 
     * @param dateMillis the date
     * @return <code>true</code> if date is local excluded, <code>false</code> otherwise
     */
    public boolean isDateLocalExcluded( long dateMillis );
    
    /**
     * Gets whether date is profile excluded
     * 
     * @param dateMillis the date
     * @return <code>true</code> if date is profile excluded, <code>false</code> otherwise
     */
    public boolean isDateProfileExcluded( long dateMillis );

    /**
     * Gets whether directory is excluded by profile 
     * 
     * @param dir dir to check
     * @return <code>true</code> if the dir is excluded by profile, <code>false</code> otherwise
     */
    public boolean isProfileExcludedDir( String dir );
    
    /** Checks whether the file is profiled excluded.
     * 
     * @param fullPathName name of file
     * @return <code>true</code> if the file is excluded by profile, otherwise false
     */
    public boolean isProfileExcludedFile( String fullPathName );
    
    /**
     * Gets whether directory is included by profile 
     * 
     * @param dir dir to check
     * @return <code>true</code> if the dir is included by profile, <code>false</code> otherwise
     */
    public boolean isProfileIncludedDir( String dir );
    
    /**
     * Gets whether this directory could be part of inclusions.
     * 
     * @param dir the directory
     * @return whether this directory is part of profile inclusions
     */
    public boolean isPartOfProfileIncludedPath( String dir );
    
    /** Checks whether the file is included.
     * 
     * @param fullPathName name of file
     * @return whether the file is included
     */
    public boolean isProfileIncludedFile( String fullPathName );

    /**
     * Whether directory is excluded
     * 
     * @param dir the directory
     * @return whether directory is excluded
     */
    public boolean isRelativeExcludedDir( String dir );
    
    /**
     * Gets whether file is relative excluded
     * 
     * @param fullPathName path to file
     * @return whether file is relative excluded
     * @deprecated remove when global exclusion filter is gone
     */
    @Deprecated
    public boolean isRelativeExcludedFile( String fullPathName );
    
    /** Checks whether the node is excluded by the user.
     * 
     * @param node the node
     * @param canExpand whether the node can be expanded
     * @return whether the node is excluded by the user
     */
    public boolean isUserExcluded( SelectionNode node, boolean canExpand );

    /**
     * Gets whether file path is specific excluded
     * 
     * @param dir the name of the directory
     * @return whether file path is specific excluded
     */
    public boolean isSpecificExcludedDir( File dir );
    
    /**
     * Gets whether file path is specific excluded
     * 
     * @param fullPathName path to file
     * @return whether file path is specific excluded
     */
    public boolean isSpecificExcludedFile( File fullPathName );

    /** Checks whether the node is included by the user.
     * 
     * @param node the node
     * @param canExpand whether the node can be expanded
     * @return whether the node is included by the user
     */
    public boolean isUserIncluded( SelectionNode node, boolean canExpand );
        
    /**
     * Tests whether current master selection is relative globally excluded.
     * 
     * @param dirpath the name of the directory
     * @return whether the supplied dir is globally excluded.
     */
    public boolean matchGlobalExclusion( File dirpath );

    /**
     * Tests whether current profiling selection is globally excluded.
     * 
     * @param dirpath the name of the directory
     * @return whether the supplied dir is globally excluded.
     */
    public boolean matchProfileGlobalExclusion( File dirpath );
}
