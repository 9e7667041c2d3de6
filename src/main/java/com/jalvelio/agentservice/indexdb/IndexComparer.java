/*
 * Starts the index diff at directory level. It fetches both indexes' directories as sorted
 * iterators and hands them, with the directory handler, to TableComparer. TableComparer then calls
 * onNew, onCommon or onOld on that handler for each directory name.
 */
package com.jalvelio.agentservice.indexdb;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.index.DirectoryIndexEntry;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexIterator;
import com.jalvelio.agentframework.index.OldBackupDirectoryId;
import com.jalvelio.agentframework.index.OldIndexSource;
import com.jalvelio.agentframework.index.SelectedDirectoryId;
import com.jalvelio.agentframework.index.SelectionIndexSource;

import java.io.IOException;

public class IndexComparer {
	private final OldIndexSource oldDb;
	private final SelectionIndexSource newDb;
	private final DirectoryTableComparisonHandler directoryComparer;

	public IndexComparer(OldIndexSource oldDb, SelectionIndexSource newDb,
			DirectoryTableComparisonHandler directoryComparer) {
		this.oldDb = oldDb;
		this.newDb = newDb;
		this.directoryComparer = directoryComparer;
	}

	/**
	 * Both iterators must be sorted in the same order that TableComparer uses for names,
	 * String.compareTo, or entries would be misreported as new or old. A failure or interrupt from
	 * the comparison propagates unchanged.
	 */
	public void process() throws IOException, IndexException, BackupException, InterruptedException {
		IndexIterator<DirectoryIndexEntry<OldBackupDirectoryId>> oldDirectoryEntries = this.oldDb
				.getSortedDirectoryEntries();
		IndexIterator<DirectoryIndexEntry<SelectedDirectoryId>> newDirectoryEntries = this.newDb
				.getSortedDirectoryEntries();

		TableComparer comparer = new TableComparer();
		comparer.compare(oldDirectoryEntries, newDirectoryEntries, this.directoryComparer);
	}
}
