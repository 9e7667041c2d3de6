package com.jalvelio.agentframework.index.opened;

import com.jalvelio.agentframework.backup.tx.ErrorListIteratorI;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.shared.IndexStateNonRestoreShared;
import com.jalvelio.sqlite.SQLiteException;

/**
 * Index operations available while the index is open during the transfer.
 */
public interface IndexStateOpened extends IndexStateNonRestoreShared {

    void beginTransaction() throws SQLiteException;

    void endTransaction() throws SQLiteException;

    ErrorListIteratorI getErrorListIterator() throws IndexException;

    void deleteFromBackupList(String nameHash) throws SQLiteException;

    /** Name of the file with the given hex name hash, or null. */
    String getFileByNameHash(String nameHash) throws SQLiteException;
}
