/*
 * A backup task state updater that handles two backup event ids itself. For each of them it resets
 * total progress to zero and sets a streaming-specific message from the bundle. All other events
 * go to the default updater.
 */
package com.jalvelio.agentservice.backup.ontheflytx;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentservice.backup.BackupTaskState;
import com.jalvelio.agentservice.backup.DefaultBackupTaskStateUpdater;
import com.jalvelio.util.stream.Progress;

public class StreamingBackupTaskStateUpdater extends
        DefaultBackupTaskStateUpdater {

    /**
     * Kept here as well as passed to the parent class, so the overriding cases can reset it
     * directly.
     */
    private final Progress totalProgress;
    private final MessageBundle messageBundle;

    public StreamingBackupTaskStateUpdater(Progress totalProgress, BackupTaskState backupTask,
            MessageBundle messageBundle) {
        super(totalProgress, backupTask, messageBundle);
        this.totalProgress = totalProgress;
        this.messageBundle = messageBundle;
    }

    @Override
    public void handleBackupEvent(BackupEvent be) {
        // Only ids 5 and 15 are handled here.
        switch (be.getId()) {
        case 5:
            totalProgress.reset(0);
            totalProgress.setMessage(messageBundle.getString("STREAMING_BACKUPS_Sending_index"));
            break;

        case 15:
            totalProgress.reset(0);
            totalProgress.setMessage(messageBundle.getString("STREAMING_BACKUPS_Busy_streaming"));
            break;

        // Every other event id uses the parent class's handling unchanged.
        default:
            super.handleBackupEvent(be);
        }
    }
}
