package com.jalvelio.agentframework.index;

/**
 * Id of a directory of the index of the last backup.
 */
public final class OldBackupDirectoryId extends AbstractIndexEntryId {
    /** Stands for a row that was not found. */
    public static final OldBackupDirectoryId Bad = new OldBackupDirectoryId("-1");

    private OldBackupDirectoryId(String id) {
        super(id);
    }

    /** The id for a row id, {@link #Bad} for a negative (not found) row id. */
    public static OldBackupDirectoryId create(int id) {
        return id < 0 ? Bad : new OldBackupDirectoryId(Integer.toString(id));
    }

    public static OldBackupDirectoryId create(String id) {
        return new OldBackupDirectoryId(id);
    }
}
