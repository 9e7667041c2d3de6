/*
 * Runs a caller's operation against a newly built IndexDatabase, one per call. create prepares it
 * with setState3, wraps the operation in a transaction and passes the database as the create
 * context. query opens it with openNewIndex and passes it as the query context. Both close the
 * database afterwards.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.backup.tx.TxInfoStore;
import com.jalvelio.agentframework.backup.tx.TxInfoStoreCreateCtx;
import com.jalvelio.agentframework.backup.tx.TxInfoStoreQueryCtx;
import com.jalvelio.agentframework.rez.ApplicationFiles;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.invoke.constructs.OperationException;
import com.jalvelio.util.invoke.constructs.ex.ExOperation;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;

import org.apache.log4j.Logger;

public class Sqlite2TxInfoStore implements TxInfoStore {

	private final IndexDatabaseSettings indexDatabaseSettings;
	private final DecoupledStreamProvider decoupledStreamProvider;
	private final ApplicationFiles applicationFiles;
	private final UserSettings userSettings;

	public Sqlite2TxInfoStore(UserSettings userSettings, ApplicationFiles applicationFiles, DecoupledStreamProvider decoupledStreamProvider) {
		this.userSettings = userSettings;
		this.applicationFiles = applicationFiles;
		this.decoupledStreamProvider = decoupledStreamProvider;
		// The index settings are derived once from the user settings and shared by every database
		// this store builds.
		indexDatabaseSettings = new IndexDatabaseSettings(userSettings);
	}

	/**
	 * Empty body, so removing has no effect in this store.
	 */
	@Override
	public void remove() {
	}

	@Override
	public void create(ExOperation<TxInfoStoreCreateCtx> op) throws OperationException {

		IndexDatabase indexDatabase = new IndexDatabase(applicationFiles, decoupledStreamProvider, indexDatabaseSettings);

		try {
			indexDatabase.setState3();
			indexDatabase.beginTransaction();
			// If perform throws, endTransaction is skipped and control goes straight to the
			// finally block.
			op.perform(indexDatabase);
			indexDatabase.endTransaction();

		} catch (RuntimeException rEx) {
			// Unchecked exceptions pass through unchanged; only checked ones are wrapped in
			// OperationException.
			throw rEx;
		} catch (Exception e) {
			throw new OperationException(e);
		} finally {
			try {
				// A failure while closing is only logged, so it never replaces an exception
				// already thrown from the try block.
				indexDatabase.close();
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			} 
		}
	}

	private static final Logger log = Logger.getLogger(Sqlite2TxInfoStore.class);

	@Override
	public void query(ExOperation<TxInfoStoreQueryCtx> op) throws OperationException {

		IndexDatabase s2indexDatabase = new IndexDatabase(applicationFiles, decoupledStreamProvider, indexDatabaseSettings);

		try {
			s2indexDatabase.openNewIndex();
			op.perform(s2indexDatabase);
		} catch(RuntimeException ex) {
			throw ex;
		}catch (Exception ex) {
			throw new OperationException(ex);
		} finally {
			try {
				s2indexDatabase.close();
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			} 
		}

	}
}
