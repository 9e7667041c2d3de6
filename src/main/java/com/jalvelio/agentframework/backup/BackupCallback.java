package com.jalvelio.agentframework.backup;

/** Questions the backup process asks its starter while it runs. */
public interface BackupCallback
{
    /** @return whether the storage platform connection is to be closed after the data copy */
    boolean shouldCloseConnection();
}
