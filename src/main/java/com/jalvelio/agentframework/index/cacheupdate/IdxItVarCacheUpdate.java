package com.jalvelio.agentframework.index.cacheupdate;

/**
 * A file of the new backup as seen by the cache updater.
 */
public interface IdxItVarCacheUpdate {

    /** Encoded absolute path. */
    String getFullPath();

    String getHexPathHash();

    byte getType();

    long getLastModified();

    long getResultSizeBytes();

    long getUncompressedSizeBytes();

    /** Indexed size, -1 when not stored. */
    long getIndexedSize();

    /** Extra data, or null. */
    byte[] getExtra();
}
