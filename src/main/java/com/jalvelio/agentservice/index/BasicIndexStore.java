/*
 * Locates backup index files and builds the task that obtains one for a given date. The last index
 * is known only when the old index file exists and the backup info lookup finds a record in the
 * old index database. That last index is reused when its date matches the request. Any other date
 * maps to a file in the database directory, and the chosen task depends on whether that file
 * already exists.
 */
package com.jalvelio.agentservice.index;

import com.jalvelio.agentframework.index.DatedIndexFileInfo;
import com.jalvelio.agentframework.index.IndexInfo;
import com.jalvelio.agentframework.index.IndexStore;
import com.jalvelio.agentframework.index.LastIndexInfo;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.ApplicationFiles;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.agentservice.indexdb.sqlite.Sqlite2BackupInfoLookup;
import com.jalvelio.agentservice.storedbackups.DownloadBackupIndexTask;
import com.jalvelio.agentservice.storedbackups.RetrieveBackupIndexTask;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.google.common.base.Optional;

import java.io.File;
import java.util.Date;

public class BasicIndexStore implements IndexStore {
    private final ApplicationFiles applicationFiles;
    private final DecoupledStreamProvider decoupledStreamProvider;
    private final BackupSetManagerI backupSetManager;
    private final Sqlite2BackupInfoLookup backupInfoLookup;

    public BasicIndexStore(ApplicationFiles applicationFiles, BackupSetManagerI backupSetManager, DecoupledStreamProvider decoupledStreamProvider, Sqlite2BackupInfoLookup backupInfoLookup) {
        this.applicationFiles = applicationFiles;
        this.backupSetManager = backupSetManager;
        this.decoupledStreamProvider = decoupledStreamProvider;
        this.backupInfoLookup = backupInfoLookup;
    }

    @Override
    public com.google.common.base.Optional<LastIndexInfo> getLastIndex() {
        // Both the old index file and a lookup result are required; missing either yields absent
        // rather than an error.
        File oldIdxFile = applicationFiles.getFile(AppFile.OLD_INDEX);
        if (!oldIdxFile.exists()) {
            return com.google.common.base.Optional.absent();
        }
        File dbFile = applicationFiles.getFile(AppFile.OLD_INDEX_DATABASE);

        Optional<Sqlite2BackupInfoLookup.BackupInfo> backupInfoOptional = backupInfoLookup.getBackupInfo(dbFile);
        if (!backupInfoOptional.isPresent()) {
            return com.google.common.base.Optional.absent();
        }
        Sqlite2BackupInfoLookup.BackupInfo backupInfo = backupInfoOptional.get();
        // The id and date come from the database record, while the file paired with them is the
        // old index file.
        return com.google.common.base.Optional.of(new LastIndexInfo(backupInfo.getId(), new DatedIndexFileInfo(oldIdxFile, backupInfo.getDate())));
    }

    @Override
    public IndexInfo getIndex(Date date) {
        // Reuse the last index if it matches the requested date
        Optional<LastIndexInfo> lastIndex = getLastIndex();
        if (lastIndex.isPresent()) {
            IndexInfo index = lastIndex.get().getInfo();
            // Date.equals compares millisecond values, so only an exact match reuses the last
            // index.
            if (index.getDate().equals(date)) return index;
        }
        // Otherwise the file is named by epoch milliseconds, e.g. a date whose getTime() is
        // 1500000000000 maps to 1500000000000.idx in the database directory.
        File file = new File(applicationFiles.getFile(AppFile.DB_DIR), Long.toString(date.getTime()) + ".idx");
        return new DatedIndexFileInfo(file, date);
    }

    @Override
    public Task createRetrieveOrDownloadIndexTask(Date date) {
        IndexInfo info = getIndex(date);
        // An index already on disk is retrieved; otherwise it is downloaded to the path that
        // getIndex chose.
        if (info.exists()) return new RetrieveBackupIndexTask(backupSetManager, decoupledStreamProvider, info);
        return new DownloadBackupIndexTask(backupSetManager, decoupledStreamProvider, info);
    }
}
