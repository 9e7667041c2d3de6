/*
 * Holds what check measured for one entry: the bytes written, the CRC32 value, and the digest
 * bytes, or null when no hash was computed.
 */
package com.jalvelio.agentservice.snapshotbackup.verifier;

import com.jalvelio.util.convert.HexConvert;

class VerifySnapshotEntryResult {

    /**
     * Sentinel for a failed check; perform compares against it by identity, so its zero values are
     * never read.
     */
    public static final VerifySnapshotEntryResult ERROR = new VerifySnapshotEntryResult(0L, 0L, null);

    private final long uncompressedSize;
    private final long crc;
    private final byte[] digest;

    public VerifySnapshotEntryResult(final long uncompressedSize, final long crc, final byte[] digest) {
        this.uncompressedSize = uncompressedSize;
        this.crc = crc;
        this.digest = digest;
    }

    public long getUncompressedSize() {
        return uncompressedSize;
    }

    public long getCRC() {
        return crc;
    }

    public boolean isDigestAvailable() {
        return (digest != null) && (digest.length > 0);
    }

    public String getDigestAsHex() {
        return HexConvert.binToHex(digest);
    }
}
