package com.jalvelio.agentframework.index.indexing;

import java.io.File;

/**
 * Progress of the selection indexing.
 */
public interface SelectionIndexerProgressCallbackI {

    void currentDir(File dir);

    void currentFileCount(int count);
}
