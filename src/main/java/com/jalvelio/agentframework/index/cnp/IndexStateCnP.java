package com.jalvelio.agentframework.index.cnp;

import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexRowEntry;
import com.jalvelio.agentframework.index.fileconv.IndexFileWriterI;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.index.shared.IndexRowEntryIteratorI;
import com.jalvelio.agentframework.index.shared.IndexStateNonRestoreShared;
import com.jalvelio.agentframework.index.shared.NameSpace;
import com.jalvelio.sqlite.SQLiteException;

import java.io.IOException;
import java.util.UUID;

/**
 * Index operations of payload creation ("compare and process"): the old index is read, the new one written.
 */
public interface IndexStateCnP extends IndexStateNonRestoreShared {

    void setState2() throws IndexException;

    void setBackupSetData(UUID backupSetGuid, String selectionHash, NameSpace namespace) throws SQLiteException;

    void setIndexFileWriter(IndexFileWriterI writer);

    void beginTransaction() throws SQLiteException;

    void endTransaction() throws SQLiteException;

    /** Adds a directory to the new index and returns its id. */
    int addDirEntry(IndexRowEntryI entry) throws SQLiteException, IOException;

    void addFileEntry(IndexRowEntryI entry, String dirId) throws SQLiteException, IOException;

    IndexRowEntryIteratorI getFilesFromNewDb() throws SQLiteException;

    IndexRowEntry getOldDirEntry(String dirId, String dirName) throws SQLiteException;

    IndexRowEntry getOldFileEntry(String fileId, String dirName) throws SQLiteException;

    /** Id of the directory in the new index, -1 when absent. */
    int queryBackupDir(String dirName) throws IndexException;

    int queryBackupFile(String fileName, int dirId) throws IndexException;

    /** Id of the directory in the old index, -1 when absent. */
    int queryOldDirId(String dirName) throws IndexException;

    int queryOldItemId(int dirId, String fileName) throws IndexException;
}
