package com.jalvelio.agentservice.backup.indexing;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.indexing.SelectionIndexerProgressCallbackI;
import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;
import com.jalvelio.agentframework.indexing.SelectionStats;
import com.jalvelio.agentframework.selection.SelectionNode;

/**
 * A sub selection indexer. 
 * 
 *
 */
public interface SubSelectionIndexer
{
    /**
     * Build an index of files selected for backup starting from the given selection node. 
     * 
     * @param idx the index store. 
     * @param baseSelection the selection base
     * @param callback the progress callback
     * @return operation result. Contains stats
     * @throws InterruptedException if interrupted
     * @throws IndexException if creating index fails
     */

    SelectionStats indexFromNode( Sqlite2SelectionIndexingStore idx, SelectionNode baseSelection,
            SelectionIndexerProgressCallbackI callback ) throws InterruptedException, IndexException;

}
