package com.jalvelio.agentframework.index.cnp;

import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.MetaData;

/**
 * Adds files that were created or changed after the comparison (e.g. by plug-ins) to the new backup.
 */
public interface ResourcePostBackupDiffHandler {

    void fileAdded(String absolutePath, long size, long lastModified, MetaData meta, ExtraData extra)
            throws Exception;

    void fileChanged(String absolutePath, long size, long lastModified, MetaData meta, ExtraData extra)
            throws Exception;
}
