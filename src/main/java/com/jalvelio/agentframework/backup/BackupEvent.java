package com.jalvelio.agentframework.backup;

import com.jalvelio.agentframework.selection.BackupSetI;

import java.util.EventObject;

/**
 * A step of a backup or restore, told to the {@link BackupEventListener}s. The id names the step (e.g. 1 backup
 * started, 14 backup ended, 16 restore started); the source is the backup processor or restore command.
 */
public class BackupEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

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
