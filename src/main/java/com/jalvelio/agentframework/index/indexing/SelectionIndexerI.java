package com.jalvelio.agentframework.index.indexing;

import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.util.invoke.constructs.Operation;

import java.io.File;
import java.util.Date;

/**
 * Builds the selection of a backup in the index.
 */
public interface SelectionIndexerI {

    SelectionIndexingResult buildSelectionIndex(Sqlite2SelectionIndexingStore store, Date backupDate) throws Exception;

    /** Adds an operation run on the store after the selection has been indexed. */
    void registerIndexOperation(Operation<Sqlite2SelectionIndexingStore> operation);

    void setBackupDir(File backupDir);

    void setFilterManager(FilterManagerI filterManager);

    void setLogger(Logger logger);

    void setProgressCallback(SelectionIndexerProgressCallbackI callback);
}
