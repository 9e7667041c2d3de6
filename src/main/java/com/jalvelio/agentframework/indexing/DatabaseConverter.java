package com.jalvelio.agentframework.indexing;

import com.jalvelio.agentframework.index.IndexRowEntry;

/**
 * Conversions between index database rows and index entries.
 */
public final class DatabaseConverter {

    private DatabaseConverter() {
    }

    /**
     * Sets the indexed size of an entry read from the database; databases written before the size was stored
     * (size below 0) get the entry's asset size.
     */
    public static void updateIndexedSize(IndexRowEntry entry, long indexedSize) {
        entry.setIndexedSize(indexedSize >= 0 ? indexedSize : entry.getAssetSize());
    }
}
