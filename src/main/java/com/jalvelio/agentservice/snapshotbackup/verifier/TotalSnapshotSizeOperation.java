/*
 * Sums the compressed payload sizes of the entries it receives for the verifier's overall
 * progress, always returning true so the whole index is walked.
 */
package com.jalvelio.agentservice.snapshotbackup.verifier;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

//Implements Visitor pattern.
class TotalSnapshotSizeOperation implements InterruptableOperation<IndexRowEntryI> {

    private long sizeBytes;

    public long getSizeBytes() {
        return sizeBytes;
    }

    public boolean perform(final IndexRowEntryI entry) {
        sizeBytes += entry.getCompressedPayloadSize();
        return true;
    }
}
