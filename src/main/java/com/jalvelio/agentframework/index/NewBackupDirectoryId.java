package com.jalvelio.agentframework.index;

/**
 * Id of a directory of the index being built.
 */
public final class NewBackupDirectoryId extends AbstractIndexEntryId {
    /** Stands for a row that was not found. */
    public static final NewBackupDirectoryId Bad = new NewBackupDirectoryId("-1");

    private NewBackupDirectoryId(String id) {
        super(id);
    }

    /** The id for a row id, {@link #Bad} for a negative (not found) row id. */
    public static NewBackupDirectoryId create(int id) {
        return id < 0 ? Bad : new NewBackupDirectoryId(Integer.toString(id));
    }
}
