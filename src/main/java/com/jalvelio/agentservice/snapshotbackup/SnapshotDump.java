/*
 * Holds one snapshot dump directory and its backup date, and locates the index file inside that
 * directory.
 */
package com.jalvelio.agentservice.snapshotbackup;

import com.jalvelio.agentframework.restore.RestoreSetSnapshotDumpEntry;

import java.io.File;
import java.util.Date;

public class SnapshotDump implements RestoreSetSnapshotDumpEntry {

    public final static String INDEX_FILE_NAME = "Index.dat";

    private final File pathToDumpDir;
    private final Date backupDate;

    public SnapshotDump(final File pathToDumpDir, final Date backupDate) {
        this.pathToDumpDir = pathToDumpDir;
        this.backupDate = backupDate;
    }

    public File getPathToDumpDir() {
        return pathToDumpDir;
    }

    public Date getBackupDate() {
        return backupDate;
    }

    /**
     * "Index.dat" is tried first, and "index.dat" only when the first is missing. The fallback
     * path is returned even if it does not exist either, so callers must check it.
     * SnapshotDumpLocation does this.
     */
    public String getIndexPath() {
        File file = new File(getPathToDumpDir(), INDEX_FILE_NAME);
        if (!file.exists())
            file = new File(getPathToDumpDir(), "index.dat"); //Fallback for case sensitive file systems
        return file.getAbsolutePath();
    }

}
