package com.jalvelio.agentframework.index.indexing;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

/**
 * Observes the comparison of the old index with the new selection. A result of 4 keeps a removed item in
 * the new index; 0 lets the removal happen.
 */
public interface IndexingListener {

    int added(String fileName);

    int changed(IndexRowEntryI oldEntry, String dirId);

    int removedFile(IndexRowEntryI oldEntry);

    int restingDir(IndexRowEntryI oldEntry);

    int restingFile(IndexRowEntryI oldEntry, String dirId);

    default int removedDir(String dirName) {
        return 0;
    }
}
