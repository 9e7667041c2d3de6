/*
 * Runs a merge over two iterators sorted by name. For each step it calls exactly one handler
 * method: onCommon for names on both sides, onOld for names only in the old index, onNew for names
 * only in the new one. After one side runs out, the rest of the other side is drained. Both
 * cursors are closed on the normal path and on every handled failure path. An
 * InterruptedIOException is turned into an InterruptedException.
 */
package com.jalvelio.agentservice.indexdb;

import com.jalvelio.agentframework.backup.BackupException;
import com.jalvelio.agentframework.index.IndexEntry;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexIterator;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.log4j.Logger;

/**
 * Walks two sorted indexes side by side and reports new, common and old entries.
 * The cursors might allocate resources and therefore are always closed.
 */
public class TableComparer {
	private static final Logger log = Logger.getLogger(TableComparer.class);

	public <TOldIndexEntry extends IndexEntry, TNewIndexEntry extends IndexEntry> void compare(
			IndexIterator<TOldIndexEntry> oldIndex, IndexIterator<TNewIndexEntry> newIndex,
			IndexComparisonHandler<TOldIndexEntry, TNewIndexEntry> handler)
			throws IOException, IndexException, BackupException, InterruptedException {
		TOldIndexEntry oldIndexEntry;
		TNewIndexEntry newIndexEntry;
		// moveNext returns null at the end of a stream, and the loops below treat null as end of
		// input.
		Cursor<TOldIndexEntry> oldCursor = new Cursor<>(oldIndex);
		Cursor<TNewIndexEntry> newCursor = new Cursor<>(newIndex);

		// These flags record that the normal path already tried to close a cursor, so the catch
		// block does not close it a second time if that close itself throws.
		boolean oldCursorCloseCalled = false;
		boolean newCursorCloseCalled = false;

		try {
			oldIndexEntry = oldCursor.moveNext();
			newIndexEntry = newCursor.moveNext();

			while (oldIndexEntry != null && newIndexEntry != null) {
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException("Differencing interrupted.");
				}

				// For example, with old "a" and new "b", the result is positive, so "a" is
				// reported old and only the old cursor advances.
				int compare = newIndexEntry.getName().compareTo(oldIndexEntry.getName());

				if (0 < compare) {
					// The current member of the old index is not present in the new index.
					handler.onOld(oldIndexEntry);
					oldIndexEntry = oldCursor.moveNext();
				} else if (compare < 0) {
					handler.onNew(newIndexEntry);
					newIndexEntry = newCursor.moveNext();
				} else {
					handler.onCommon(oldIndexEntry, newIndexEntry);
					oldIndexEntry = oldCursor.moveNext();
					newIndexEntry = newCursor.moveNext();
				}
			}

			// Once the new side is exhausted, every remaining old entry is missing from the new
			// index.
			while (oldIndexEntry != null) {
				if (Thread.interrupted()) {
					throw new InterruptedException("Differencing interrupted.");
				}

				handler.onOld(oldIndexEntry);
				oldIndexEntry = oldCursor.moveNext();
			}

			// Once the old side is exhausted, every remaining new entry is new.
			while (newIndexEntry != null) {
				if (Thread.interrupted()) {
					throw new InterruptedException("Differencing interrupted.");
				}

				handler.onNew(newIndexEntry);
				newIndexEntry = newCursor.moveNext();
			}

			// The flag is set before close, so a close that throws is not retried in the catch
			// block.
			oldCursorCloseCalled = true;
			oldCursor.close();

			newCursorCloseCalled = true;
			newCursor.close();
		} catch (InterruptedIOException e) {
			// Both cursors are closed here without checking the flags, and then the error is
			// rethrown wrapped as an InterruptedException with the original as its cause. This
			// catch must come before the IOException one, because InterruptedIOException is a
			// subclass of IOException.
			closeCursor(oldCursor);
			closeCursor(newCursor);

			InterruptedException interruptedException = new InterruptedException("Differencing interrupted.");
			interruptedException.initCause(e);

			throw interruptedException;
		} catch (InterruptedException | BackupException | IOException | IndexException e) {
			// Close cursor
			if (!oldCursorCloseCalled) {
				closeCursor(oldCursor);
			}

			if (!newCursorCloseCalled) {
				closeCursor(newCursor);
			}

			// Rethrow
			throw e;
		}
	}

	/**
	 * Logs and swallows a close failure, so the exception already being thrown is the one the
	 * caller sees.
	 */
	private void closeCursor(Cursor cursor) {
		try {
			cursor.close();
		} catch (IndexException ex) {
			log.error("Failed to close cursor.", ex);
		}
	}
}
