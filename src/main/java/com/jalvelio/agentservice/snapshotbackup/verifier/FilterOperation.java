/*
 * Forwards to a wrapped entry operation only index entries of type 0 or 1, so the verifier's size
 * pass and verification pass see the same entries.
 */
package com.jalvelio.agentservice.snapshotbackup.verifier;

import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

//Implements Decorator pattern.
class FilterOperation implements InterruptableOperation<IndexRowEntryI> {

    private final InterruptableOperation<IndexRowEntryI> delegateOperation;

    FilterOperation(final InterruptableOperation<IndexRowEntryI> operation) {
        this.delegateOperation = operation;
    }

    public boolean perform(final IndexRowEntryI entry) throws InterruptedException {
        final byte type = entry.getType();
        // Only entry types 0 and 1 are passed on; others are skipped.
        switch (type) {
        case 0:
        case 1:
            return delegateOperation.perform(entry);
        default:
            // Returning true lets the walk over the index move on.
            return true;
        }
    }
}
