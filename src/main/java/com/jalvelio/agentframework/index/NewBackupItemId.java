package com.jalvelio.agentframework.index;

/**
 * Id of a file of the index being built.
 */
public final class NewBackupItemId extends AbstractIndexEntryId {
    private NewBackupItemId(String id) {
        super(id);
    }

    public static NewBackupItemId create(int id) {
        return new NewBackupItemId(Integer.toString(id));
    }
}
