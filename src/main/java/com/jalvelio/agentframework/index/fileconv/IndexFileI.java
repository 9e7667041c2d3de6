package com.jalvelio.agentframework.index.fileconv;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * An index file loaded into memory.
 */
public interface IndexFileI {

    /**
     * @param compressed whether the file is a datapack stream around the index
     */
    void load(File file, boolean compressed) throws IOException;

    int getNumEntries() throws IOException;

    Iterator<IndexRowEntryI> iterator();
}
