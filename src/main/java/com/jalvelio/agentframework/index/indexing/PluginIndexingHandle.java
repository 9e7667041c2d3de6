package com.jalvelio.agentframework.index.indexing;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.plugin.Plugin;

/**
 * Lets a plug-in add its own directories and files to the selection of a backup.
 */
public interface PluginIndexingHandle {

    /** Adds a directory and returns its id for {@link #addPluginFile}. */
    int addPluginDir(Plugin plugin, String path, long lastModified, byte[] metaData, byte[] extraData)
            throws IndexException;

    void addPluginFile(int dirId, String name, long lastModified, long sizeBytes, byte[] metaData, byte[] extraData)
            throws IndexException;
}
