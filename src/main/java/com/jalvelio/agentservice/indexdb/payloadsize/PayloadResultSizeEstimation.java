/*
 * Accumulates an estimate of the bytes the new index adds to the payload, as one of the functions
 * run by the payload size calculator; read the total with getPayloadResultSize after the
 * calculation.
 */
package com.jalvelio.agentservice.indexdb.payloadsize;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.OldBackupItemId;
import com.jalvelio.agentframework.index.SelectedItemId;
import com.jalvelio.agentframework.index.payloadsize.NewItemSizeEntry;
import com.jalvelio.agentframework.index.payloadsize.OldItemSizeEntry;
import com.jalvelio.agentframework.mandatoryfiles.IsMandatoryCheck;

import java.io.IOException;

public class PayloadResultSizeEstimation implements PayloadSizeFunction {
    private final IsMandatoryCheck mandatoryCheck;
    /**
     * Running sum in bytes, starting at zero; it is never reset, so an instance reused across
     * calculations keeps adding.
     */
    private long payloadResultSize;

    public PayloadResultSizeEstimation(IsMandatoryCheck mandatoryCheck) {
        this.mandatoryCheck = mandatoryCheck;
    }

    public long getPayloadResultSize() {
        return payloadResultSize;
    }

    @Override
    public void onNew(NewItemSizeEntry<SelectedItemId> newEntry) throws IOException, IndexException, BackupException, InterruptedException {
        payloadResultSize += newEntry.getSize();
    }

    @Override
    public void onCommon(OldItemSizeEntry<OldBackupItemId> oldEntry, NewItemSizeEntry<SelectedItemId> newEntry)
        throws IOException, IndexException, BackupException, InterruptedException {
        // Names the check reports as mandatory are counted at their new size even when size and
        // modification time are unchanged.
        if (mandatoryCheck.isMandatory(newEntry.getName())) {
            payloadResultSize += newEntry.getSize();
            return;
        }

        // if size does not match take the new entry into the payload.
        long newEntrySize = newEntry.getSize();
        // Example: old 100 bytes and new 120 bytes adds 120; with both at 100 the decision falls
        // through to the modification time, where equal times add nothing.
        if (oldEntry.getSize() != newEntrySize) {
            payloadResultSize += newEntrySize;
            return;
        }

        // if last modified does not match take the new entry into the payload.
        if (oldEntry.getLastModified() != newEntry.getLastModified()) {
            payloadResultSize += newEntrySize;
        }
    }

    @Override
    public void onOld(OldItemSizeEntry<OldBackupItemId> oldEntry) throws IOException, IndexException, BackupException, InterruptedException {
        // nothing to do. The file is deleted.
    }
}
