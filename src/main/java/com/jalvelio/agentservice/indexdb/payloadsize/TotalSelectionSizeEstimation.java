/*
 * Accumulates the total size of the selection as one payload size function. Every entry on the new
 * side counts at its new size, and an entry only in the old index counts only when its backup set
 * key is still non-empty after translation and excluding the active set key.
 */
package com.jalvelio.agentservice.indexdb.payloadsize;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.OldBackupItemId;
import com.jalvelio.agentframework.index.SelectedItemId;
import com.jalvelio.agentframework.index.payloadsize.NewItemSizeEntry;
import com.jalvelio.agentframework.index.payloadsize.OldItemSizeEntry;
import com.jalvelio.agentframework.index.shared.BackupSetKey;
import com.jalvelio.agentservice.indexdb.BackupSetTranslator;

import java.io.IOException;

public class TotalSelectionSizeEstimation implements PayloadSizeFunction {
    private final BackupSetTranslator backupSetTranslator;
    private final BackupSetKey activeBackupSetKey;
    /**
     * Running sum in bytes from zero; read it with getTotalSelectionSize once the calculation has
     * finished.
     */
    private long totalSelectionSize;

    public TotalSelectionSizeEstimation(BackupSetTranslator backupSetTranslator, BackupSetKey activeBackupSetKey) {
        this.backupSetTranslator = backupSetTranslator;
        this.activeBackupSetKey = activeBackupSetKey;
    }

    public long getTotalSelectionSize() {
        return totalSelectionSize;
    }

    @Override
    public void onNew(NewItemSizeEntry<SelectedItemId> entry) throws IOException, IndexException, BackupException, InterruptedException {
        totalSelectionSize += entry.getSize();
    }

    @Override
    public void onCommon(OldItemSizeEntry<OldBackupItemId> oldEntry, NewItemSizeEntry<SelectedItemId> newEntry) throws IOException, IndexException, BackupException, InterruptedException {
        // Only the new size is used; the old entry's size plays no part.
        totalSelectionSize += newEntry.getSize();
    }

    @Override
    public void onOld(OldItemSizeEntry<OldBackupItemId> entry) throws IOException, IndexException, BackupException, InterruptedException {
        BackupSetKey oldKey = entry.getBackupSetKey();
        // An old entry with an empty key is skipped before the translator is consulted.
        if (oldKey.isEmpty()) {
            return;
        }
        // The size is added only if something is left after the active set key is excluded from
        // the translated key.
        BackupSetKey newKey = backupSetTranslator.translate(oldKey).exclude(activeBackupSetKey);
        if (newKey.isEmpty()) {
            return;
        }
        totalSelectionSize += entry.getSize();
    }
}
