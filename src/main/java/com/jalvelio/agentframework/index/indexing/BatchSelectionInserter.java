package com.jalvelio.agentframework.index.indexing;

import com.jalvelio.agentframework.index.IndexException;

import java.io.IOException;

/**
 * Adds many selected directories and files to the selection tables quickly.
 */
public interface BatchSelectionInserter {

    /** Adds the directory unless present; its data is only asked from the provider when it is new. */
    int addNode(String path, SelectionDirInfoProvider infoProvider)
            throws InterruptedException, IOException, IndexException;

    void addItem(int dirId, String fullPath, long lastModified, long sizeBytes, InclusionAuthority byWho,
            InclusionMethod method, byte[] metaData, byte[] extraData) throws IndexException;
}
