/*
 * Reports the outcome of a selection indexing run. It holds the stats given at construction and
 * passes each index query straight to an IndexDatabase, with no caching or added logic. The open
 * and close methods do nothing, so this object never opens or closes the database it wraps.
 */
package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.SelectionIndexSource;
import com.jalvelio.agentframework.index.indexing.SelectionIndexingResult;
import com.jalvelio.agentframework.index.opened.IdxItVarSelectedFiles;
import com.jalvelio.agentframework.indexing.SelectionStats;
import com.jalvelio.agentservice.indexdb.sqlite.IndexDatabase;

import java.util.Iterator;

public class DefaultSelectionIndexingResult implements SelectionIndexingResult
{
    /**
     * Shared with the caller that built this result; the lifecycle methods below leave it
     * untouched.
     */
    private final IndexDatabase sqlite2IndexDb; 
    private final SelectionStats selectionStats;
    
    /**
     * create new selection indexing result
     * 
     * @param indexModel the index model
     * @param selectionStats selection stats
     */
    public DefaultSelectionIndexingResult( IndexDatabase indexModel, 
            SelectionStats selectionStats )
    {
        this.sqlite2IndexDb = indexModel;
        this.selectionStats = selectionStats;
    }
    @Override
    public SelectionStats getSelectionStats()
    {
        return selectionStats;
    }

    @Override
    public SelectionIndexSource getSelectionIndexSource()
    {       
        return sqlite2IndexDb.getSelectionIndexSource();
    }
    
    /**
     * The iterator comes unchanged from IndexDatabase.getSelectedFiles, so any size ordering
     * depends on that query.
     */
    public Iterator< IdxItVarSelectedFiles > getSelectedFilesOrderedBySizeDesc() throws IndexException
    {
        return sqlite2IndexDb.getSelectedFiles();
    }

    public int querySelectionDir( String path ) throws IndexException
    {
        return sqlite2IndexDb.querySelectionDir( path );
    }

    public int querySelectionFile( String filename, int id ) throws IndexException
    {
        return sqlite2IndexDb.querySelectionFile( filename, id );
    }

    public void close()
    {
    }

    public void open() throws IndexException
    {
    }
}
