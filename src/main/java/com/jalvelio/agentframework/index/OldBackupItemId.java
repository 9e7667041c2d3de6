package com.jalvelio.agentframework.index;

/**
 * Id of a file of the index of the last backup.
 */
public final class OldBackupItemId extends AbstractIndexEntryId {
    /** Stands for a row that was not found. */
    public static final OldBackupItemId BAD = new OldBackupItemId("-1");

    public OldBackupItemId(String id) {
        super(id);
    }

    /** The id for a row id, {@link #BAD} for a negative (not found) row id. */
    public static OldBackupItemId create(int id) {
        return id < 0 ? BAD : new OldBackupItemId(Integer.toString(id));
    }
}
