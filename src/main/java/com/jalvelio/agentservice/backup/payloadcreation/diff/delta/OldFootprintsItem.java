package com.jalvelio.agentservice.backup.payloadcreation.diff.delta;

import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentservice.backup.assets.BackupAssetItem;
import com.jalvelio.agentservice.backup.ontheflytx.RetryableException;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payloadcreation.diff.ChangeError;

public interface OldFootprintsItem {
    /**
     * Returns true if the footprints have to be read to the end before the
     * base size and old hash are accurate. Exact reasons are implementation specific.
     */
    boolean isDrainRequiredForAccurateBaseSizeAndOldHash();

    /**
     * Opens the old footprints and passes them, with the old hash provider, to consumer.
     */
    Result<PayloadEntryConsumeHandle, ChangeError> read(BackupAssetItem assetItem, OldFootprintsItemConsumer consumer) throws RetryableException, InterruptedException;
}
