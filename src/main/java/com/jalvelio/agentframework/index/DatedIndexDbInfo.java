/*
 * Describes the locally kept index of one dated backup stored as a database. It reports the
 * database format and runs each operation through the index store it was given, which looks the
 * index up by this file's absolute path.
 */
package com.jalvelio.agentframework.index;

import com.jalvelio.agentframework.index.restore.IndexStateRestore;
import com.jalvelio.agentservice.indexdb.sqlite.Sqlite2IndexStore;
import com.jalvelio.util.invoke.constructs.Operation;

import java.io.File;
import java.util.Date;

/**
 * A local index database of the backup of a date.
 */
public class DatedIndexDbInfo extends AbstractIndexInfo {
    private final Sqlite2IndexStore store;

    public DatedIndexDbInfo(File file, Date date, Sqlite2IndexStore store) {
        super(file, date);
        this.store = store;
    }

    @Override
    public ArchiveDirectoryFormat getFormat() {
        return ArchiveDirectoryFormat.Database;
    }

    @Override
    public void perform(Operation<IndexStateRestore> operation) throws IndexException {
        store.performOnNamedIndex(getAbsolutePath(), operation);
    }
}
