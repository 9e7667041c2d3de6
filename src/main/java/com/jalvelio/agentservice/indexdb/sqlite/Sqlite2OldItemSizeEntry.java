/*
 * Wraps one row of an old index as an item-size entry. It keeps the columns as text and parses
 * each numeric one only on first use, then caches the result, so a NumberFormatException from bad
 * text comes from the getter, not the constructor.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.index.OldBackupItemId;
import com.jalvelio.agentframework.index.payloadsize.OldItemSizeEntry;
import com.jalvelio.agentframework.index.shared.BackupSetKey;

class Sqlite2OldItemSizeEntry implements OldItemSizeEntry<OldBackupItemId>
{
    /**
     * Every entry reports this one shared id, so ids cannot tell entries apart; only the name and
     * the other fields differ.
     */
    private static final OldBackupItemId Dummy = new OldBackupItemId("0");

    private final String name;
    private final String sizeText;
    private final String lastModifiedText;
    private final String backupSetMaskText;

    /**
     * -1 marks a value not yet parsed; a column that really holds -1 is parsed again on each call,
     * with the same result.
     */
    private long size = -1;
    private long lastModified = -1;
    private BackupSetKey backupSetKey = null;


    Sqlite2OldItemSizeEntry(String name, String sizeText, String lastModifiedText, String backupSetMaskText)
    {
        this.name = name;
        this.sizeText = sizeText;
        this.lastModifiedText = lastModifiedText;
        this.backupSetMaskText = backupSetMaskText;
    }

    @Override
    public OldBackupItemId getId()
    {
        return Dummy;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public long getSize()
    {
        if (size == -1)
        {
            size = Long.parseLong(sizeText);
        }
        return size;
    }

    @Override
    public long getLastModified()
    {
        if (lastModified == -1)
        {
            // Seconds become milliseconds: text 86400 yields 86400000.
            lastModified = Long.parseLong(lastModifiedText) * 1000;  // Old DB field is a time_t
        }
        return lastModified;
    }

    @Override
    public BackupSetKey getBackupSetKey()
    {
        if (backupSetKey == null)
        {
            // Null or empty mask text maps to BackupSetKey.EMPTY instead of failing to parse.
            if (backupSetMaskText != null &&
                    ! backupSetMaskText.isEmpty())
            {
                backupSetKey = BackupSetKey.createFromMask(Long.parseLong(backupSetMaskText));
            }
            else
            {
                backupSetKey = BackupSetKey.EMPTY;
            }
        }
        return backupSetKey;
    }

}
