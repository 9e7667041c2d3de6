package com.jalvelio.agentservice.indexdb;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.index.IndexEntry;
import com.jalvelio.agentframework.index.IndexException;

import java.io.IOException;

/**
 * As driven by TableComparer, callbacks arrive in ascending name order, and each matched or
 * unmatched name is reported through exactly one of the three methods.
 */
public interface IndexComparisonHandler<TOldIndexEntry extends IndexEntry, TNewIndexEntry extends IndexEntry> {
	/**
	 * Handles an item that occurs in the new index, but not in the former (old)
	 * one.
	 * 
	 * @param indexEntry The entry in the new index.
	 * @throws IOException
	 * @throws IndexException
	 * @throws BackupException
	 * @throws InterruptedException
	 */
	void onNew(TNewIndexEntry indexEntry) throws IOException, IndexException, BackupException, InterruptedException;

	/**
	 * Handles an item that has occurs in both the new and the old index.
	 *
	 * @param entry    The reference entry from the old index.
	 * @param newEntry The entry from the new index.
	 * @throws IOException
	 * @throws IndexException
	 * @throws BackupException
	 * @throws InterruptedException
	 */
	void onCommon(TOldIndexEntry entry, TNewIndexEntry newEntry)
			throws IOException, IndexException, BackupException, InterruptedException;

	/**
	 * Handles an item that occurs in the old index only.
	 *
	 * @param indexEntry The entry from the old index.
	 * @throws IOException
	 * @throws IndexException
	 * @throws BackupException
	 * @throws InterruptedException
	 */
	void onOld(TOldIndexEntry indexEntry) throws IOException, IndexException, BackupException, InterruptedException;
}
