/*
 * Fans each comparison callback out to every payload size function in array order and then reports
 * progress, with the position counted in items rather than callbacks.
 */
package com.jalvelio.agentservice.indexdb.payloadsize;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.OldBackupItemId;
import com.jalvelio.agentframework.index.SelectedItemId;
import com.jalvelio.agentframework.index.payloadsize.NewItemSizeEntry;
import com.jalvelio.agentframework.index.payloadsize.OldItemSizeEntry;
import com.jalvelio.agentservice.indexdb.IndexComparisonHandler;
import com.jalvelio.util.stream.Progress;

import java.io.IOException;

class ProgressHandler implements IndexComparisonHandler<OldItemSizeEntry<OldBackupItemId>, NewItemSizeEntry<SelectedItemId>> {
    private final Progress progress;
    private final PayloadSizeFunction[] functions;
    /**
     * Items handled so far, starting at zero; each calculation creates a new handler.
     */
    private long position;

    ProgressHandler(Progress progress, PayloadSizeFunction... functions) {
        this.progress = progress;
        this.functions = functions;
    }

    @Override
    public void onNew(NewItemSizeEntry<SelectedItemId> newEntry) throws IOException, IndexException, BackupException, InterruptedException {
        for (PayloadSizeFunction function : functions) {
            function.onNew(newEntry);
        }
        // Progress is reported only after all functions return, so an exception from a function
        // leaves the position unadvanced for that item.
        progress.update(++position);
    }

    @Override
    public void onCommon(OldItemSizeEntry<OldBackupItemId> oldEntry, NewItemSizeEntry<SelectedItemId> newEntry) throws IOException, IndexException, BackupException, InterruptedException {
        for (PayloadSizeFunction function : functions) {
            function.onCommon(oldEntry, newEntry);
        }
        // A common pair stands for one old and one new item; for example a new item, a pair and an
        // old item bring the position to 1, 3 and 4.
        position += 2;
        progress.update(position);
    }

    @Override
    public void onOld(OldItemSizeEntry<OldBackupItemId> oldEntry) throws IOException, IndexException, BackupException, InterruptedException {
        for (PayloadSizeFunction function : functions) {
            function.onOld(oldEntry);
        }
        progress.update(++position);
    }
}
