/*
 * Declares the single interface the backup index is used through. It joins the operation views of
 * each backup state with methods to open and close the old and new index databases, set the
 * logger, progress and backup sets, and record selection links, transaction and error entries.
 * Further methods compute sizes and counts and read rows per directory. Callers reach any of the
 * joined views by passing the view's class to queryStateOperations.
 */
package com.jalvelio.agentframework.index;

import com.jalvelio.agentframework.backup.tx.TxIteratorI;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.brc.HashFileEntryI;
import com.jalvelio.agentframework.index.cnp.IndexStateCnP;
import com.jalvelio.agentframework.index.fileconv.IndexStateFileConv;
import com.jalvelio.agentframework.index.indexing.InclusionAuthority;
import com.jalvelio.agentframework.index.indexing.InclusionMethod;
import com.jalvelio.agentframework.index.indexing.Sqlite2SelectionIndexingStore;
import com.jalvelio.agentframework.index.opened.IndexStateOpened;
import com.jalvelio.agentframework.index.payloadsize.NewItemSizeSource;
import com.jalvelio.agentframework.index.payloadsize.OldItemSizeSource;
import com.jalvelio.agentframework.index.restore.IndexStateRestore;
import com.jalvelio.agentframework.index.shared.IndexRowEntryIteratorI;
import com.jalvelio.agentframework.index.shared.IndexStateBase;
import com.jalvelio.agentframework.index.shared.NameSpace;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.restore.DirectoryId;
import com.jalvelio.sqlite.SQLiteException;
import com.jalvelio.util.stream.Progress;
import com.google.common.base.Optional;

import java.util.Date;
import java.util.Map;

/**
 * The backup index: the index of the last backup ("old"), the one being built ("new") and the selection of
 * the running backup. The operations of each backup state are also offered as separate views, see
 * {@link #queryStateOperations(Class)}.
 */
public interface IndexModel extends IndexStateCnP, IndexStateOpened, IndexStateFileConv, IndexStateRestore,
        Sqlite2SelectionIndexingStore {

    /** The operations of the given view. */
    <T extends IndexStateBase> T queryStateOperations(Class<T> view);

    /**
     * Opens the index of the given name. As with the other two open methods, failures surface as
     * SQLite exceptions.
     */
    void open(String name) throws SQLiteException;

    void openNewIndex() throws SQLiteException;

    void openOldIndex() throws SQLiteException;

    void close();

    /**
     * Unlike close, shutdown can fail and reports the failure as an IndexException.
     */
    void shutdown() throws IndexException;

    void setState4() throws IndexException;

    void setLogger(Logger logger);

    void setProgress(Progress progress);

    void setActiveBackupSet(BackupSetId backupSet);

    /**
     * Each backup set maps to an Optional date, so a set can be listed without a last backup date.
     */
    void setBackupSetIdMap(Map<BackupSetId, Optional<Date>> lastBackupDates);

    BackupSetId[] getBackupSetList();

    int getNewDatabaseActiveBackupSetIndex();

    void setBackupProperty(String name, String value, NameSpace namespace) throws SQLiteException;

    void addSelectionLink(int dirId, String name, InclusionAuthority byWho, InclusionMethod method, String target,
            byte[] extraData) throws IndexException;

    void addTxEntry(HashFileEntryI entry) throws IndexException;

    void addErrorEntry(HashFileEntryI entry) throws IndexException;

    TxIteratorI getTxList() throws SQLiteException;

    long calcTxSize() throws SQLiteException;

    long calcTotalProtectedSize() throws IndexException;

    int getBackupListFileCount() throws SQLiteException;

    void deleteCache() throws IndexException;

    /**
     * Lists the rows of one directory, and its subdirectory rows as well when includeDirs is set.
     * The overload below also takes a backup set.
     */
    IndexRowEntryIteratorI getIndexRowEntryIterator(DirectoryId dirId, String dirName, boolean includeDirs)
            throws SQLiteException;

    IndexRowEntryIteratorI getIndexRowEntryIterator(BackupSetId backupSet, DirectoryId dirId, String dirName,
            boolean includeDirs) throws SQLiteException;

    /**
     * These three return read views over the old index and over new and old item sizes.
     */
    OldIndexSource getOldIndexSource();

    NewItemSizeSource getNewItemSizeSource();

    OldItemSizeSource getOldItemSizeSource();
}
