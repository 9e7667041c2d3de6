/*
 * Exposes what selection indexing produced: statistics on the selection, and a source that reads
 * the selected directories and files in name order.
 */
package com.jalvelio.agentframework.index.indexing;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.index.SelectionIndexSource;
import com.jalvelio.agentframework.indexing.SelectionStats;

/**
 * The result of the selection indexing.
 */
public interface SelectionIndexingResult {

    SelectionStats getSelectionStats();

    SelectionIndexSource getSelectionIndexSource() throws InterruptedException, BackupException;
}
