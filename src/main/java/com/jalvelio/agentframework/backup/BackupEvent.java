package com.jalvelio.agentframework.backup;

import com.jalvelio.agentframework.selection.BackupSetI;

import java.util.EventObject;

/**
 * A step of a backup or restore, told to the {@link BackupEventListener}s. The id names the step (e.g. 1 backup
 * started, 0 backup ended, 14 backup task done after its log is closed, 16 restore started); the source is the backup
 * processor or restore command.
 */
public class BackupEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    /** The steps' ids, as the script plug-in's settings dialog names them (ICLI {@code script ls-events}). */
    public static final int BACKUP_END = 0, BACKUP_START = 1, BACKUP_DATA_CREATED = 2, TRANSFER_START = 5,
            TRANSFER_END = 6, CONNECTION_OPEN = 11, CONNECTION_CLOSED = 12, COMPRESSION_AND_PATCHING = 15,
            RESTORE_START = 16, RESTORE_TRANSFER_START = 17, RESTORE_TRANSFER_END = 18, RESTORE_END = 19;

    private final int id;
    private final transient BackupSetI backupSet;

    public BackupEvent(Object source, int id, BackupSetI backupSet)
    {
        super(source);
        this.id = id;
        this.backupSet = backupSet;
    }

    public int getId()
    {
        return id;
    }

    public BackupSetI getBackupSet()
    {
        return backupSet;
    }

    @Override
    public String toString()
    {
        return "BackupEvent " + id + " from " + getSource();
    }
}
