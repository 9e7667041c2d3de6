/*
 * Carries the modification time and the meta and extra data of a selected directory.
 */
package com.jalvelio.agentframework.index.indexing;

/**
 * Modification time, meta data and extra data of a selected directory.
 */
public class SelectionDirInfo {
    private final long lastModified;
    private final byte[] metaData;
    private final byte[] extraData;

    /**
     * The byte arrays are stored and returned as given, not copied, so a caller's later changes
     * show through.
     */
    public SelectionDirInfo(long lastModified, byte[] metaData, byte[] extraData) {
        this.lastModified = lastModified;
        this.metaData = metaData;
        this.extraData = extraData;
    }

    public long getLastModified() {
        return lastModified;
    }

    public byte[] getMetaData() {
        return metaData;
    }

    public byte[] getExtraData() {
        return extraData;
    }
}
