package com.jalvelio.agentframework.backup;

/** Told of every {@link BackupEvent}. */
public interface BackupEventListener
{
    void handleBackupEvent(BackupEvent event);
}
