package com.jalvelio.agentframework.index;

/**
 * Id of a selected directory of the running backup.
 */
public final class SelectedDirectoryId extends AbstractIndexEntryId {

    public SelectedDirectoryId(String id) {
        super(id);
    }
}
