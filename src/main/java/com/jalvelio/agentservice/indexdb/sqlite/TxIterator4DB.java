/*
 * Forwards rows from Sqlite2Iterator and remembers the last one returned by next, so the getters
 * read its columns: column 0 is the hex path hash, and columns 1 and 2 are the resume position and
 * size, parsed by the given longParser.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.backup.tx.TxIteratorI;
import com.jalvelio.sqlite.Database;
import com.jalvelio.sqlite.SQLiteException;
import com.google.common.base.Function;

class TxIterator4DB extends Sqlite2Iterator implements TxIteratorI {

	private final Function<String, Long> longParser;

	TxIterator4DB(Database db, Function<String, Long> longParser, String querySQL) throws SQLiteException {
		super(db, querySQL);
		this.longParser = longParser;	
	}

	/**
	 * Stays null until next is first called, so each getter needs a prior call to next.
	 */
	private String[] currentRow = null;

	@Override
	public String getCurrentHexPathHash() {
		return currentRow[0];
	}

	@Override
	public long getCurrentResumePosition() {
		return longParser.apply(currentRow[1]);
	}

	@Override
	public long getCurrentSizeBytes() {
		return longParser.apply(currentRow[2]);
	}

	@Override
	public String[] next() {
		currentRow = super.next();
		return currentRow;
	}


}
