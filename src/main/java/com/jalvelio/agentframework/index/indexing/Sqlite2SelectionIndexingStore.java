package com.jalvelio.agentframework.index.indexing;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.shared.IdxItVarBackupset;
import com.jalvelio.agentframework.index.shared.IndexIteratorI;
import com.jalvelio.agentframework.index.shared.IndexStateNonRestoreShared;
import com.jalvelio.agentframework.indexing.SelectionStats;
import com.jalvelio.sqlite.SQLiteException;
import com.jalvelio.util.invoke.constructs.Predicate;

import java.util.Date;

/**
 * Index operations of the selection step: the selected directories and files of a backup are stored in the
 * selection tables of the index database.
 */
public interface Sqlite2SelectionIndexingStore extends IndexStateNonRestoreShared {

    void setState0() throws SQLiteException;

    void createNewBackupList(Date backupDate) throws SQLiteException;

    void setState1() throws SQLiteException;

    void beginTransaction() throws SQLiteException;

    void endTransaction() throws SQLiteException;

    void createProcessingIndexes() throws SQLiteException;

    BackupSetId getActiveBackupSet();

    IndexIteratorI<IdxItVarBackupset> getBackupSetRows() throws IndexException;

    /** Properties whose names pass one of the conditions are copied into the new index. */
    void addBackupPropertyCopyCondition(Predicate<String> condition);

    void setActiveVolumeId(int volumeId);

    /** Volume id of a path's drive letter (A = 1). */
    int volume2VolumeId(String volume);

    /** Adds a selected directory and returns its id. */
    int addSelectionLocation(String path, long lastModified, byte[] metaData, byte[] extraData)
            throws SQLiteException;

    void addSelectionResource(int dirId, String name, long lastModified, long sizeBytes, InclusionAuthority byWho,
            InclusionMethod method, byte[] metaData, byte[] extraData) throws IndexException;

    BatchSelectionInserter getBatchSelectionInserter();

    void copyVolumeBackupListToSelectedList(String volume, boolean onlyCurrentBackupSet) throws SQLiteException;

    void removedSelectedPath(String fullPath, boolean isDir) throws SQLiteException;

    SelectionStats removeSelectedSubtree(String subTreeRootFullPath) throws SQLiteException;
}
