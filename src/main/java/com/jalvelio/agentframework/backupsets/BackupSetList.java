/*
 * Holds a fixed array of backup set ids. The array is cloned when the list is built and on every
 * read, so callers cannot change the stored order or contents. contains uses BackupSetId equality,
 * which compares GUIDs only.
 */
package com.jalvelio.agentframework.backupsets;

import java.io.Serializable;

/** A list of backup set ids. */
public class BackupSetList implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final BackupSetId[] ids;

    public BackupSetList(BackupSetId[] ids)
    {
        this.ids = ids.clone();
    }

    public BackupSetId[] list()
    {
        return ids.clone();
    }

    public BackupSetId[] getBackupSetIDs()
    {
        return list();
    }

    public boolean contains(BackupSetId id)
    {
        for (BackupSetId each : ids)
        {
            if (each.equals(id))
                return true;
        }
        return false;
    }

    /** @return the text forms of the ids, one a line */
    public String stream()
    {
        StringBuilder sb = new StringBuilder();
        // Each id gives one "guid|number|name" line, and a newline follows every line, including
        // the last; an empty list gives "".
        for (BackupSetId id : ids)
            sb.append(id.stream()).append('\n');
        return sb.toString();
    }
}
