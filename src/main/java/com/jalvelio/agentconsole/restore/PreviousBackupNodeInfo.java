package com.jalvelio.agentconsole.restore;

import com.jalvelio.agentframework.index.DatedIndexFileInfo;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.ApplicationFiles;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Date;

/**
 * Information about a node, which is under previous backup date
 */
final class PreviousBackupNodeInfo extends BackupNodeInfo {
    private final ApplicationFiles applicationFiles;

    /**
     * Name and date are required. The archived flag only passes through to the base class.
     */
    public PreviousBackupNodeInfo(
            final ApplicationFiles applicationFiles, final String name, final Date date,
            final boolean archivedDate) {
        super(name, date, archivedDate);
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkNotNull(date, "date");
        this.applicationFiles = applicationFiles;
    }

    /**
     * Gets the database name for this node to find an index
     * @return the absolute path of the index file named after the backup date
     */
    @Override
    public String getDbName() {
        // Each previous backup has its own index in the database directory, named by its date in
        // epoch milliseconds. A date of 1000 ms gives "1000.idx".
        File file = new File(applicationFiles.getFile(AppFile.DB_DIR),
                Long.toString(this.getDate().getTime()) + ".idx"
        ).getAbsoluteFile();
        return file.getAbsolutePath();
    }

    @Override
    public DatedIndexFileInfo getIndexInfo() {
        // Uses the same file that getDbName names.
        return new DatedIndexFileInfo(new File(getDbName()), getDate());
    }
}
