/*
 * Sends backup progress text to two places: the shared Progress message and the task's progress
 * log. It can also block until the client has read the log. Each log entry is tagged M:, E: or W:
 * by severity.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.logging.AbstractFileLogger;
import com.jalvelio.agentframework.logging.UserLog;
import com.jalvelio.util.stream.Progress;

final class LoggerImpl extends AbstractFileLogger {
    private final Progress currentProgress;
    private final BackupTaskState backupTask;

    LoggerImpl(Progress currentProgress, BackupTaskState backupTask, UserLog userLog) {
        super(userLog);
        this.currentProgress = currentProgress;
        this.backupTask = backupTask;
    }

    /**
     * The Progress message is overwritten by each call, while the log keeps every entry in order.
     */
    public void prlog(String message) {
        currentProgress.setMessage(message);
        backupTask.getTaskProgressLog().add("M:" + message);
    }

    public void prlogErr(String message) {
        currentProgress.setMessage(message);
        backupTask.getTaskProgressLog().add("E:" + message);
    }

    public void prlogWarn(String message) {
        currentProgress.setMessage(message);
        backupTask.getTaskProgressLog().add("W:" + message);
    }

    /**
     * Polls every 100 ms until the client's last requested log index reaches the final entry, or
     * until the timeout passes. A timeout returns silently, with no way for the caller to tell it
     * apart from success.
     */
    public void waitUntilBufferEmpty(int timeoutMS) {
        long timeoutTime = System.currentTimeMillis() + timeoutMS;
        try {
            while (System.currentTimeMillis() < timeoutTime) {
                int requestedIndex = backupTask.getLastProgressRequestIndex();
                // With an empty log, lastIndex is -1, so any requested index returns at once. With
                // 5 entries, lastIndex is 4, and a requested index of 3 keeps waiting.
                int lastIndex = backupTask.getTaskProgressLog().size() - 1;
                if(requestedIndex >= lastIndex) {
                    // entire buffer sent to client
                    return;
                }
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so callers further up still see the interruption after
            // this early return.
            Thread.currentThread().interrupt();
        }
    }
}
