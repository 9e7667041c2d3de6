package com.jalvelio.agentframework.index;

/**
 * Id of a selected file or directory of the running backup.
 */
public final class SelectedItemId extends AbstractIndexEntryId {

    public SelectedItemId(String id) {
        super(id);
    }
}
