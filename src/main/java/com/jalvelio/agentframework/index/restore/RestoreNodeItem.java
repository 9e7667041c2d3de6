/*
 * Pairs a directory id of the restore tree with its path, and toString returns just the path.
 */
package com.jalvelio.agentframework.index.restore;

import com.jalvelio.agentframework.restore.DirectoryId;

/**
 * A directory of the restore tree.
 */
public class RestoreNodeItem {
    private final DirectoryId id;
    private final String path;

    public RestoreNodeItem(DirectoryId id, String path) {
        this.id = id;
        this.path = path;
    }

    public DirectoryId getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
