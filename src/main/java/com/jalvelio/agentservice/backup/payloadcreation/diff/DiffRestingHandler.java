package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.backup.CurrentEntryListener;
import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.locale.MessageBundle;

import org.apache.log4j.Logger;

/**
 * Handles entries unchanged since the last run by updating the old entry in place and returning
 * it.
 */
public class DiffRestingHandler {

    private static final Logger log = Logger.getLogger(DiffRestingHandler.class);
    private final CurrentEntryListener currentEntryListener;
    private final String scanningStr;

    public DiffRestingHandler(MessageBundle logMessages, CurrentEntryListener currentEntryListener) {
        this.currentEntryListener = currentEntryListener;
        scanningStr = logMessages.getString("B_C_Scanning");
    }

    public IndexRowEntryI restingDir(IndexRowEntryI oldEntry, MetaData meta, ExtraData extra) throws InterruptedException {

        log.trace("Resting directory entry: " + oldEntry.getName());
        // Progress is reported with the fixed scanning text, not the entry path.
        this.currentEntryListener.currentEntry(scanningStr);

        //since std entries (IDE) are mutable, we can use them as result of this op.
        oldEntry.setMeta(meta);
        oldEntry.setExtra(extra);

        return oldEntry;
    }

    /**
     * Turns a previous entry, patch entries included, into a plain old entry that carries the
     * current meta and extra data.
     */
    public IndexRowEntryI restingFile(IndexRowEntryI oldEntry, MetaData meta, ExtraData extra) throws BackupException, InterruptedException {
        log.trace("Resting file entry: " + oldEntry.getName());

        this.currentEntryListener.currentEntry(scanningStr);

        long itemSize;
        // The size must be read before the type is overwritten below. Type 1 entries carry their
        // size in the result size, all others in the uncompressed payload size.
        if (oldEntry.getType() == 1) {
            itemSize = oldEntry.getResultSize();
        } else {
            itemSize = oldEntry.getUncompressedPayloadSize();
        }

        //ensure that old PATCH entries are handled as old entries
        oldEntry.setType((byte) 2);

        //restore correct payload size
        oldEntry.setUncompressedPayloadSize(itemSize);

        //since std entries (IDE) are mutable, we can use them as result of this op.
        oldEntry.setMeta(meta);
        oldEntry.setExtra(extra);

        return oldEntry;
    }

}
