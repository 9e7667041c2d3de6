package com.jalvelio.agentframework.backup;

/** What started a backup; the command id is the action event id of the console's backup actions. */
public enum BackupTypeId
{
    MANUAL_BACKUP(1),
    SCHEDULED_BACKUP(2),
    DAY_BACKUP(3);

    private final int commandId;

    BackupTypeId(int commandId)
    {
        this.commandId = commandId;
    }

    public int getCommandId()
    {
        return commandId;
    }
}
