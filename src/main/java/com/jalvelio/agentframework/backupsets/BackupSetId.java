package com.jalvelio.agentframework.backupsets;

import java.io.Serializable;
import java.util.UUID;

/**
 * Identifies a backup set: its GUID (which makes it unique), its number (its bit in index masks, 0 for the default
 * set) and its display name.
 */
public class BackupSetId implements Serializable, Comparable<BackupSetId>
{
    private static final long serialVersionUID = 1L;

    public static final UUID DEFAULT_GUID = new UUID(0, 0);
    /** The index mask of an entry that belongs to every backup set. */
    public static final Long MASK_ALL = -1L;

    private final UUID guid;
    private final int number;
    private String name;

    public BackupSetId(UUID guid, int number, String name)
    {
        this.guid = guid;
        this.number = number;
        this.name = name;
    }

    public UUID getGUID()
    {
        return guid;
    }

    public int getNumber()
    {
        return number;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isDefaultBackupSet()
    {
        return DEFAULT_GUID.equals(guid);
    }

    /** @return the text form "guid|number|name" */
    public String stream()
    {
        return guid + "|" + number + "|" + (name == null ? "" : name);
    }

    /** Orders by number. */
    @Override
    public int compareTo(BackupSetId o)
    {
        int c = Integer.compare(number, o.number);
        return c != 0 ? c : guid.compareTo(o.guid);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof BackupSetId && guid.equals(((BackupSetId) o).guid);
    }

    @Override
    public int hashCode()
    {
        return guid.hashCode();
    }

    @Override
    public String toString()
    {
        return name != null && !name.isEmpty() ? name : guid.toString();
    }
}
