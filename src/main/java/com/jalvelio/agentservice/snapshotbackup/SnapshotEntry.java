/*
 * Holds one dump entry's hash type, data hash and asset size, which SnapshotDumpFileAccessor uses
 * to derive the entry's file path. The hash array is stored as given.
 */
package com.jalvelio.agentservice.snapshotbackup;

/**
 * Representation of a backup dump file entry.
 */
public class SnapshotEntry {
    private final byte hashType;
    private final byte[] dataHash;
    private final long assetSize;

    public SnapshotEntry(final byte hashType, final byte[] dataHash, final long assetSize) {
        this.hashType = hashType;
        this.dataHash = dataHash;
        this.assetSize = assetSize;
    }

    public byte getHashType() {
        return hashType;
    }

    public byte[] getDataHash() {
        return dataHash;
    }

    public long getAssetSize() {
        return assetSize;
    }

}
