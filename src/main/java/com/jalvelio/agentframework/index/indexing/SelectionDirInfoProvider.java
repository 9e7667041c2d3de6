package com.jalvelio.agentframework.index.indexing;

import java.io.IOException;

/**
 * Reads the information of a directory when it is needed.
 */
public interface SelectionDirInfoProvider {

    SelectionDirInfo get() throws InterruptedException, IOException;
}
