package com.jalvelio.agentframework.index.indexing;

/**
 * Gives the selection indexer of a backup.
 */
public interface SelectionIndexerProvider {

    /**
     * The selection indexer of the backup this provider belongs to.
     */
    SelectionIndexerI getSelectionIndexer();
}
