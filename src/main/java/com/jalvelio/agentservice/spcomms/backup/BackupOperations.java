/*
 * Drives the client side of a backup upload over a server connection held in SpConnectionContext.
 * That context's streams, progress statistics, error code and logger are shared by every step.
 * transferBackup is the entry point: it fills request properties from the backup statistics,
 * connects, runs sendBackup and then removes the TxInfoStore whatever the outcome. sendBackup runs
 * a byte-coded exchange: a size-limit check, the index upload in sendIdxFile, receipt of the
 * transmission list into the TxInfoStore, streaming of each listed file by txEntriesAsPerTxList,
 * and reading of the server's processing result. init must run first, because the settings it
 * loads are read during the transfer.
 */
package com.jalvelio.agentservice.spcomms.backup;

import static com.jalvelio.agentframework.util.Shortcuts.$L;

import com.jalvelio.agentframework.backup.ana.BackupAnalysis;
import com.jalvelio.agentframework.backup.ana.BackupAnalysisI;
import com.jalvelio.agentframework.backup.tx.TxInfoStore;
import com.jalvelio.agentframework.backup.tx.TxInfoStoreCreateCtx;
import com.jalvelio.agentframework.backup.tx.TxInfoStoreQueryCtx;
import com.jalvelio.agentframework.backup.tx.TxIteratorI;
import com.jalvelio.agentframework.brc.HashFileEntryI;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.index.opened.IndexStateOpened;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.Settings;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.spcomms.DeduplicationSavings;
import com.jalvelio.agentframework.spcomms.InvalidConfigurationException;
import com.jalvelio.agentframework.spcomms.LbpRequest;
import com.jalvelio.agentframework.spcomms.SimpleLbpCommand;
import com.jalvelio.agentframework.spcomms.TransferException;
import com.jalvelio.agentframework.stats.MeasurementsContainer;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.backup.PhaseDescriptor;
import com.jalvelio.agentservice.backup.settings.BackupSettingsProvider;
import com.jalvelio.agentservice.brc.HashFile;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.spcomms.SpConnectionContext;
import com.jalvelio.agentservice.spcomms.TransferStatistics;
import com.jalvelio.agentservice.spcomms.account.AccountChangeException;
import com.jalvelio.agentservice.spcomms.reporting.FailedBackupRequest;
import com.jalvelio.util.convert.BigEndian;
import com.jalvelio.util.convert.HexConvert;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.OperationException;
import com.jalvelio.util.invoke.constructs.Pair;
import com.jalvelio.util.invoke.constructs.ex.ExOperation;
import com.jalvelio.util.text.FormatUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Instance fields carry sizes and the current backup date from one step of a transfer to the next,
 * so the steps rely on this object's state rather than on return values.
 */
public class BackupOperations {

	private static final Logger log = Logger.getLogger(BackupOperations.class);
	/**
	 * Captured once when the class loads, so a later change of the log level does not change which
	 * debug statements run through this flag.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();
	private final SpConnectionContext ctx;
	
	/**
	 * Backup and briefcase sizes as reported by the server; both are read before the upload and
	 * read again after the server has processed it.
	 */
	private long backupsize;
	private long briefcasesize;
	/**
	 * Progress bounds: totalSize is the new backup size minus the index size; totalSizeToSend
	 * starts equal to it and may then be replaced by the transmission store's calculation.
	 */
	private long totalSize;
	private long totalSizeToSend;
	/**
	 * Set from the backup statistics in transferBackup, while indexFileSize is set by sendIdxFile,
	 * so totalSize is only meaningful after both have run.
	 */
	private long newbackupsize;
	private long indexFileSize;
       
	/**
	 * Set by getCurrentBackupToken and read by storeLastBackupToken and by the CurrentTime
	 * property, so it must be set before either of them.
	 */
	private Date currentBackupDate;
	/**
	 * Reset at the start of sendBackup and set true only when the server reports code 0 or 6.
	 */
	private boolean transferOk = false;
	/**
	 * 1,048,576 bytes; together with ONE_SEC, in milliseconds, it throttles progress file-name
	 * updates.
	 */
	private static final long ONE_MB = 1024 * 1024;
	private static final int ONE_SEC = 1000;
	
	
	/**
	 * Loaded by init and null until then, so init must be called before transferBackup reaches
	 * calculateSendSize or any minimal-disk-usage check.
	 */
	private Settings settings;	

	public BackupOperations(SpConnectionContext ctx) {
		super();
		this.ctx = ctx;
	}
	
	public void init(UserSettings userSettings) throws InvalidConfigurationException{
		settings = new BackupSettingsProvider().getSettings(userSettings);
	}

	/**
	 * Reads a header and then hash-file entries from the connection until readEntry returns null,
	 * storing them in a new TxInfoStore table. Entries are stored as error entries when tablename
	 * is errorlist and as transmission entries for any other name. The returned HashFile holds the
	 * header and acts as the reader; the entries themselves live in the store.
	 */
	private HashFile rxTransmissionList(final String tablename) throws IOException, IndexException {
	    if (DEBUG) log.debug("Receiving the transmission list.");

		final HashFile hashFile = new HashFile();

		// Wrap the input so the watchdog is reset while the list is being read.

		InputStream mon = new InputStream() {

		    @Override
			public int read() throws IOException {
		        // Single-byte reads pass through without resetting the watchdog; only block reads
		        // reset it.
		        return ctx.in.read();
		    }

		    @Override
			public int read(byte[] b, int off, int len) throws IOException {
		        ctx.wd.reset();
		        return ctx.in.read(b, off, len);
		    }

		};

		// Bytes pass through DataPackInputStream before DataInputStream parses them, so the header
		// and entries are read from the unpacked form.
		InputStream compressedIn = new DataPackInputStream(mon);

		final DataInputStream din = new DataInputStream(compressedIn);

		hashFile.readHeader(din);
		final TxInfoStore store = Manager.getInstance().get( TxInfoStore.class );
		try {
			store.create( new ExOperation<TxInfoStoreCreateCtx>() {
				@Override
				public void perform(TxInfoStoreCreateCtx context) throws Exception {

					for( HashFileEntryI entry = hashFile.readEntry(din); entry!=null; entry = hashFile.readEntry(din) ) {
						if( tablename.equals("errorlist") )
							context.addErrorEntry( entry );
						else
							context.addTxEntry( entry );
					}

				}
			} );
		}
		catch( OperationException e ) {
			// After raiseIoException, an IndexException cause is rethrown as itself; any other
			// failure rethrows the OperationException.
			e.raiseIoException();
			Throwable c = e.getCause();
			if( c instanceof IndexException )
				throw (IndexException)c;
			else
				throw e;
		}
		
        // Any bytes the server sent past the last entry that are already available are discarded
        // one by one, so the next protocol read starts at a new message. Bytes that have not
        // arrived yet are not waited for.
        if (ctx.in.available() > 0) {
            if (DEBUG)
                log.debug("retrieveText(): reading junk...");
            while (ctx.in.available() > 0)
                ctx.in.read();
        }

	    return hashFile;
	}

    
	/**
	 * Computes totalSizeToSend from the transmission store. On an IndexException cause it keeps
	 * the value the caller set and only logs warnings, so progress still has an estimated bound;
	 * any other cause propagates.
	 */
	private void calculateSendSize(final HashFile hashFile) {
        if (DEBUG)
            log.debug("calculateSendSize(HashFile): start");

        // reset the watchdog so it isn't triggered while the size is calculated
        ctx.wd.reset();
        
        // don't print to the log if minimal disk usage option is selected.
        if (!settings.getBoolean(UserSetting.BACKUP_MINIMIZE_DISKUSAGE)) {
            String msg = $L("A_B_C_Calculating_size_for_progress");
            ctx.logger.prlog(msg);
            ctx.logger.logFine(msg);
        }

		final TxInfoStore store = Manager.getInstance().get( TxInfoStore.class );
		try {
	        store.query(new ExOperation<TxInfoStoreQueryCtx>() {
				@Override
				public void perform(TxInfoStoreQueryCtx context) throws Exception {
			        // Writes the instance field directly from the callback; no other result is
			        // returned.
			        totalSizeToSend = context.calcTxSize();
				}
			} );
		}
		catch( OperationException se ) {
			if( se.getCause() instanceof IndexException ) {
				if (DEBUG)
					log.debug("IndexException", se);
				String errmsg = $L("A_B_C_Failed_to_calculate");
				ctx.logger.prlogWarn(errmsg);
				ctx.logger.logWarning(errmsg + "  " + se.getMessage());
			} else {
				throw se;
			}
		}
    } // end of calculateSendSize()
	
	
    /**
     * Builds an XML fragment from ctx.backupAnalysis. It holds an optional wrapper whose success
     * is false when any exception was recorded, one element per warning and exception key with its
     * count, and one stat element per measurement from every MeasurementsContainer plugin. With no
     * analysis it returns an empty string; with neither warnings nor exceptions the stat elements
     * are returned without a wrapper.
     */
    public  String getBackupAnalysis() {
        if (ctx.backupAnalysis == null)
            return "";

        StringBuffer xml = new StringBuffer();

        if (ctx.backupAnalysis.hasWarnings() || ctx.backupAnalysis.hasExceptions())
            //(success doesn't make sense unless that element exists...)
        {
            String success = ctx.backupAnalysis.hasExceptions() ? "false" : "true";
            xml.append("<backup-analysis success=\"").append(success).append("\">\n");
        }

        // Effectively final alias, so the anonymous Operation below can append to the same buffer.
        final StringBuffer xmlF = xml;

        int count = 0;

        if (ctx.backupAnalysis.hasWarnings()) {
            Iterator<String> iter = ctx.backupAnalysis.getWarningKeys();
            while (iter.hasNext()) {
                String key = iter.next();
                String msg = BackupAnalysis.getReportString(key);
                count = ctx.backupAnalysis.getWarningCount(key);
                xml.append("<warning name=\"").append(msg).append("\" value=\"").append(count).append("\"/>\n");
            }
        }

        if (ctx.backupAnalysis.hasExceptions()) {
            Iterator<String> iter = ctx.backupAnalysis.getExceptionKeys();
            while (iter.hasNext()) {
                String key = iter.next();
                String msg = BackupAnalysis.getReportString(key);
                count = ctx.backupAnalysis.getExceptionCount(key);
                xml.append("<exception name=\"").append(msg).append("\" value=\"").append(count).append("\"/>\n");
            }
        }

        try {
            for (MeasurementsContainer measurements : Manager.pluginQuery().it(MeasurementsContainer.class))
                measurements.forEachMeasurement(new Operation<Pair<String, Long>>() {
					@Override
					public void perform(Pair<String, Long> input) {
                        // Measurement values are divided by 1000 with integer division, so 2500
                        // becomes 2 and 999 becomes 0.
                        xmlF.append("<stat name=\"").append(input.getLeft()).append("\" value=\"")
                                .append(input.getRight() / 1000).append("\"/>\n");
                    }
                });
        } catch( Exception e ) {
        	// A failing plugin is only logged; stat elements appended before the failure stay in
        	// the result.
        	log.warn("Exception", e);
        }
        
        // Same condition as for the opening tag, so the wrapper is always balanced.
        if (ctx.backupAnalysis.hasWarnings() || ctx.backupAnalysis.hasExceptions())
            //(success doesn't make sense unless that element exists...)
        {
            xml.append("</backup-analysis>\n");
        }

		return xml.toString();
	}

	/**
	 * Side effect: records the current time in currentBackupDate, which later feeds CurrentTime
	 * and the saved last-backup token; the token is Date.toString of that moment.
	 */
	private String getCurrentBackupToken() {
		currentBackupDate = new Date();
		return currentBackupDate.toString();
	}

    public void setBackupAnalysis(BackupAnalysisI analysis) {
        ctx.backupAnalysis = analysis;
    }

	/**
	 * Persists this run's token so the next run sends it as lastbackuptoken; a failed save only
	 * logs a warning and does not fail the backup.
	 */
	private void storeLastBackupToken() {
        if (DEBUG)
            log.debug("storeLastBackupToken(): start");
		UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
		settings.setString("lastbackuptoken", currentBackupDate.toString());
		try {
            BackupCoreFactory.getUserSettingsManager().saveUserSettings();
		} catch (Exception e) {
			ctx.logger.logWarning(Shortcuts.$L("A_B_C_Could_not_save_sync_state"));
		}
	}
	
	public boolean isBackupTransferOk() {
		return transferOk;
	}

	/**
	 * Returns the token saved by the previous completed transfer, or NOT AVAILABLE when none was
	 * stored.
	 */
	protected String getLastBackupToken() {
		return ctx.settings.getString("lastbackuptoken","NOT AVAILABLE");
	}

	public float getHardBackupLimit() {
		return ctx.hardlimit;
	}
	
	public int getBackupLimit() {
		return ctx.bklimit;
	}
	/**
	 * Runs the whole upload conversation after login. It throws on limit, index, communication and
	 * server-processing failures. It returns normally only after the server reported code 0 or 6;
	 * in those cases transferOk is true and the token has been saved.
	 */
	private void sendBackup(final File backupDir) throws TransferException, IOException, InterruptedException, IndexException {
		transferOk = false;
		
        if (DEBUG)
            log.debug("sendBackup(File): start");

		// Opening request byte 1; the server replies with two longs, the current backup size and
		// the briefcase size.
		ctx.bout.write((byte) 1);
		ctx.bout.flush();

		backupsize = ctx.din.readLong();
		briefcasesize = ctx.din.readLong();
		
		long totalProtected  = ctx.getTotalProtectedSize();
		// Megabytes to bytes: a limit of 500 gives 500 × 1,048,576 = 524,288,000 bytes.
		long softLimitInBytes = (long)(ctx.bklimit * 1024L * 1024L);

	    // A non-positive hard limit means unlimited:
	    long hardLimitInBytes = (long) (ctx.hardlimit * 1024L * 1024L);
		
		if(log.isDebugEnabled())
		    log.debug( "Limit check: " +
		            "Backup size from SP (bytes) = " + backupsize +
		            ", Briefcase size from SP (bytes) = " + briefcasesize +
		            ", Protected size (bytes) = " + totalProtected +
		            ", Soft limit (bytes) = " + softLimitInBytes +
		            ", Hard limit (bytes) = " + (hardLimitInBytes <= 0 ? "unlimited" : hardLimitInBytes) );
		
		// Example: 400 MB protected plus a 150 MB briefcase is 550 MB, above a 500 MB soft limit,
		// so the hard limit decides; a hard limit of 600 MB lets the backup go on.
		if(totalProtected + briefcasesize > softLimitInBytes) {
            if (log.isDebugEnabled())
                log.debug("Limit check: protected + briefcase > soft limit");

			//Do we have room for more?
			boolean withinHardLimit = false;
            // The hard limit only counts when ctx.hardlimit is above zero; otherwise
            // withinHardLimit stays false and the over-limit branch is taken.
            if (ctx.hardlimit > 0 && hardLimitInBytes >= totalProtected + briefcasesize) {
                withinHardLimit = true;
            }

            // Over the limit: sets the error code, writes byte 2 to the server, sends a
            // UserSettingsRequest carrying the protected size through a separate command, then
            // aborts with a TransferException.
            if( !withinHardLimit ) { 
                if (log.isDebugEnabled())
                    log.debug("Limit check: protected + briefcase > hard limit");
                
			    ctx.error = -25;
			    ctx.bout.write((byte) 2);
			    SimpleLbpCommand lbpCommand = new SimpleLbpCommand( 10, null );
			    LbpRequest request = new UserSettingsRequest( totalProtected );
			    lbpCommand.setRequest( request );
			    lbpCommand.setLogger( ctx.logger );
			    lbpCommand.doCommand();
			    throw new TransferException("backup size limit reached");
			}
		}
		
		// One byte tells the server whether this client is registered: 0 when registered, 1
		// otherwise.
		if (ctx.registered) {
			ctx.bout.write((byte) 0);
		} else {
			ctx.bout.write((byte) 1);
		}
		
        ctx.logger.prlog($L("A_B_C_Sending_backup_index"));
        ctx.logger.logInfo($L("A_B_C_Sending_backup_index"));
		
		//Transfer statistics initialisation
		if (ctx.showProgress) {
			MessageBundle logMessages = AppLocale.getCurrent().getLogRes();
			// Statistics are created only when progress is shown; every later use of ctx.stats is
			// guarded by the same flag.
			String prefix  = new PhaseDescriptor(logMessages, 2, 2).formatPrefix();
			ctx.stats = new TransferStatistics(0, ctx.totalProgress,
	                ctx.currentProgress, ctx.callback, prefix);
		}
	
		// The index goes first; it also sets indexFileSize, which the size arithmetic below needs.
		sendIdxFile();


        // Read right after the index upload; it must be consumed before the transmission list
        // because both arrive on the same stream.
        ctx.deduplicationSavingsInfo = DeduplicationSavings.receiveFromSP(ctx);
        ctx.deduplicationSavingsInfo.logAlreadyOnSP(ctx.logger);

        if (!settings.getBoolean(UserSetting.BACKUP_MINIMIZE_DISKUSAGE)) { // don't print to the log if minimal disk usage option is selected.
            ctx.logMessage($L("A_B_C_Receiving_hash_file"));
            ctx.logger.prlog($L("A_B_C_Receiving_hash_file"));
        }

		// Read transmission list
        HashFile hashFile = null;
        try {
            // An IOException while receiving the list becomes a TransferException with its
            // message, or with the exception class name when the message is null. The original
            // stack trace is kept.
            hashFile = rxTransmissionList("txlist");
        }
        catch (IOException io) {
            log.warn("IOException", io);
            TransferException error = new TransferException( ctx.COMMS_ERROR_STR + ": " +
                    (io.getMessage() != null ? io.getMessage() : io.getClass().getSimpleName()));
            error.setStackTrace( io.getStackTrace() );
            throw error;
        }

		// Example: a 100 MB new backup with a 2 MB index gives 98 MB; calculateSendSize may then
		// replace the to-send figure with the store's count.
		totalSize = newbackupsize - indexFileSize;
		totalSizeToSend = totalSize;
		calculateSendSize(hashFile);

        if(!settings.getBoolean(UserSetting.BACKUP_MINIMIZE_DISKUSAGE)){ // don't print to the log if minimal disk usage option is selected.
			ctx.logMessage($L("A_B_C_Sending_backup"));
            ctx.logger.prlog($L("A_B_C_Sending_backup") + "...");
        }

		try {
		
			if (ctx.showProgress) {
				ctx.stats.totalReset();
				ctx.stats.setTransferBounds(totalSize, totalSizeToSend);
			}
			try {
                // The OperationException is unwrapped as in rxTransmissionList, extended to both
                // interruption types, so the outer catches see the concrete cause.
                txEntriesAsPerTxList(backupDir, ctx.bout);
            }
			catch( OperationException e ) {
				e.raiseIoException();
				e.raiseInterruptedException();
				e.raiseInterruptedIoException();
				if( e.getCause() instanceof IndexException )
					throw (IndexException)e.getCause();
				else
					throw e;
			}

			//Write a 0 to say that we have finished sending.
			ctx.bout.write((byte) 0);
		} catch (InterruptedIOException e) {
			// InterruptedIOException is a subclass of IOException, so this catch must stay before
			// the IOException one to report a cancellation instead of a communication error.
			throw new InterruptedException( "Socket write operation interrupted" );
		} catch (IOException e) {
            // Keeps an error code already set by a deeper step; only a code that is still zero
            // becomes -2.
            if (ctx.error == 0)
                ctx.error = -2;
            ctx.logger.prlogErr(ctx.COMMS_ERROR_STR);
            ctx.logError
						($L("A_B_C_sendBackup_could_not_send_backup_file") + " " + e.getMessage(), e);
            throw new TransferException(ctx.COMMS_ERROR_STR);
		} finally {
			if (ctx.showProgress)
				ctx.stats.finished();
		}
		
		// The flush pushes the terminating zero byte, so the server sees the end of the file
		// stream before serverBusy waits for its reply.
		ctx.bout.flush();
		
		// wait for the server to process the files
		int ch = ctx.serverBusy( !settings.getBoolean(UserSetting.BACKUP_MINIMIZE_DISKUSAGE) );
	
		// The server reports the sizes again after processing; these overwrite the values read
		// before the upload.
		backupsize = ctx.din.readLong();
		briefcasesize = ctx.din.readLong();

		// Code 0: acknowledged with byte 30 and marked successful.
		if (ch == 0) {
			ctx.bout.write((byte) 30);
			ctx.bout.flush();
            ctx.logger.prlog($L("A_B_C_Backup_successfully_processed_on_server"));
            ctx.logMessage($L("A_B_C_Backup_successfully_processed_on_server"));
			transferOk = true;
		} else if (ch == 6) {
			// Code 6: the server returns an error list, stored in ctx.response through the
			// errorlist table. It is acknowledged with byte 30 and still counts as a transfer,
			// with the error code left set.
			ctx.error = -19;
			ctx.logger.prlogErr($L("A_B_C_Error_while_processing_files_on_server_retrieving_list"));
			ctx.logError
					   ($L("A_B_C_Error_while_processing_files_on_server_retrieving_list"));
			ctx.response = rxTransmissionList("errorlist");
			ctx.bout.write((byte) 30); // ACK when done.
			ctx.bout.flush();
			transferOk = true;
		} else if (ch == 13) {
			// Code 13, code 24 and any other value end the transfer with a TransferException
			// before the final ACK and the token save.
			ctx.error = -15;
			ctx.logger.prlogErr($L("A_B_C_Unable_to_process_file_check_encryption_key"));
					   ctx.logError
					   ($L("A_B_C_Unable_to_process_file_check_encryption_key"));
			throw new TransferException("encryption key failed");
		} else if (ch == 24) {
			ctx.error = -25;
			throw new TransferException("backup size limit reached");
		} else {
            ctx.logger.prlogErr($L("A_B_C_Error_processing_files_on_server_code")
					         + " " + ch);
					         ctx.logError($L("A_B_C_Error_processing_files_on_server_code")
					         + " " +ch);
			ctx.error = -24;
			throw new TransferException(
					"error processing files on server");
		}
		
		//If we think we are okay; then wait for the final FINISH
		ctx.stopFlag = false;
		
		// If there is no proper final ACK, only give a warning and carry on
        try {
            // Reads one byte as the final ACK. 0 is expected and -1 means the stream ended; any
            // value other than 0, or an exception, only logs a warning.
            ch = ctx.in.read();
            if( ch != 0 ) {
                if( ch == -1 )
                    ctx.logger.logWarning($L("A_B_C_Socket_closed_waiting_final_ACK"));
                else
                    ctx.logger.logWarning($L("A_B_C_Bad_final_ACK_from_server"));
            }
        }
        catch( Exception e ) {
            ctx.logger.logWarning($L("A_B_C_No_final_ACK_from_server"));
        }
        
		// Reached only after code 0 or 6, so the token advances only when the server accepted the
		// upload.
		storeLastBackupToken();
		
		// If this is a DR backup and the user settings require it,
		// disable the server side account.
		if( UserSetting.DR_BACKUP.getBoolean( ctx.settings ) &&
			UserSetting.DR_SERVER_BACKUP.getBoolean( ctx.settings ) ) {
			try {
				ctx.close();
				ctx.disableAccount();
				UserSetting.DR_SERVER_BACKUP.setValue( ctx.settings, Boolean.FALSE );
				UserSetting.DR_BACKUP.setValue( ctx.settings, Boolean.FALSE );
				try {
                    BackupCoreFactory.getUserSettingsManager().saveUserSettings();
				} catch( IOException io ) {
					String msg = $L("Could_not_save_user_settings");
					ctx.logger.prlogWarn( msg );
					ctx.logger.logWarning( msg + ": " + io.getMessage() );
				}
			} catch( Exception e ) {
				// A failed disable request does not count as a transfer failure: the error code is
				// reset to 0 and only a warning is logged.
				ctx.error = 0;
				String eMsg = $L("A_B_C_Could_not_send_disable_request");
				ctx.logger.prlogWarn( eMsg );
				ctx.logger.logWarning( eMsg + ": " + e.getMessage() );
			}
		}
	}

	/**
	 * Streams each file named in the transmission list from backupDir to aout. Each entry is
	 * framed by a 4-byte big-endian index counted from 0, followed by the file's bytes from the
	 * entry's resume position. An entry whose file is missing, or whose length differs from the
	 * listed size, gets the bitwise complement of its index and no data. The index model is opened
	 * only to show file names in the progress display.
	 */
	private void txEntriesAsPerTxList(final File backupDir, final OutputStream aout) throws OperationException {
		final TxInfoStore store = Manager.getInstance().get( TxInfoStore.class );
		store.query( new ExOperation<TxInfoStoreQueryCtx>() {
			@Override
			public void perform(TxInfoStoreQueryCtx context) throws Exception {
				TxIteratorI it = context.getTxList();
				long now = System.currentTimeMillis();
				long lastUpdateTimestamp = now;

				IndexModel indexModel = Manager.getInstance().getCoreFactory().getIndexModel();
				try {
					indexModel.openNewIndex();
					int entryIndex = 0;
					byte[] b = new byte[4];

					// Used only for the progress label; when a hash has no known name, the hex
					// hash itself is shown.
					IndexStateOpened idx = indexModel.queryStateOperations( IndexStateOpened.class );

					while( it.hasNext() ) {
						it.next();
						String hexStr = it.getCurrentHexPathHash();
						long pos = it.getCurrentResumePosition();
						long size = it.getCurrentSizeBytes();

						if( ctx.showProgress ) {
							now = System.currentTimeMillis();
							// Throttle: the name updates for files of at least 1 MB, or when more
							// than one second has passed; a 10 KB file 400 ms after the last
							// update leaves the label unchanged.
							if( size >= ONE_MB || now - lastUpdateTimestamp > ONE_SEC ) {
								lastUpdateTimestamp = now;
								String nameStr = idx.getFileByNameHash( hexStr );
								if( nameStr != null ) {
									ctx.stats.setCurrentFileName($L("A_B_C_Sending") + " " + nameStr);
								} else {
									ctx.stats.setCurrentFileName($L("A_B_C_Sending") + " " + hexStr);
								}
							}
						}

						// Files sit in buckets named by the first two hash characters, so a hash
						// starting with ab is read from backupDir/ab/<hash>; hexStr must have at
						// least two characters.
						File bucketDir = new File( backupDir, hexStr.substring( 0, 2 ) );
						File sendFile = new File( bucketDir, hexStr );

						if( DEBUG )
							log.debug( "pos: " + pos + " file:" + sendFile + " len:" + sendFile.length() );

						boolean skip = false;
						if( !sendFile.exists() ) {
							ctx.logger.prlogWarn( "File not found in toBackup: " + sendFile.getName() );
							skip = true;
						}
						// A missing file reports length 0, so it fails this check too unless the
						// listed size is 0; both warnings may then be logged for one entry.
						if( sendFile.length() != size ) {
							ctx.logger.prlogWarn( "A backup file has been modified by an external application (anti-virus software?): " + sendFile.getAbsolutePath() );
							skip = true;
						}
						if( skip ) {
							// a skipped entry is sent as the complement of its index
							BigEndian.putInt( b, 0, ~entryIndex );
							// Example: entry 3 is written as ~3 = -4, bytes FF FF FF FC, so a
							// negative index marks a skip; the counter still advances so later
							// indexes keep their list positions.
							aout.write( b, 0, 4 );
							entryIndex++;
							continue;
						}


						InputStream fin = new FileInputStream( sendFile );
						try {
							// Resume: bytes sent in an earlier attempt are skipped, and
							// progressSend is given the offset so progress starts there.
							if( pos > 0 )
								fin.skip( pos );

							// Add buffering for larger files
							if( sendFile.length() > 8*1024 )
								fin = new BufferedInputStream( fin );	// 8K

							// The index is written only after the file has opened, so an open
							// failure aborts the query before any header for this entry is sent.
							BigEndian.putInt( b, 0, entryIndex );
							aout.write( b, 0, 4 );
							entryIndex++;

							ctx.progressSend( fin, aout, sendFile.length(), pos );
						} finally {
							// Closing the outer stream also closes the wrapped FileInputStream
							// when buffering was added.
							fin.close();
						}
					}
					aout.flush();
				} finally {
					// The index model and the iterator are closed in separate try blocks, so a
					// failure closing one still lets the other close; such failures are only
					// logged.
					try {
						indexModel.close();
					}
					catch( Exception e ) {
						log.error( e.getMessage(), e );
					}
					if( it != null ) {
						try {
							it.close();
						} catch( Exception e ) {
							log.error( e.getMessage(), e );
						}
					}
					// The label is blanked after the last file, whether the loop completed or
					// threw.
					if( ctx.showProgress ) {
						ctx.stats.updateProgress();
						ctx.stats.setCurrentFileName(" ");
					}
				}
			}
		} );
	}
	
	
    /**
     * Sends request byte 6, then the size as an 8-byte long through the data stream, then flushes
     * bout.
     */
    public void sendBackupSize(long size) throws IOException {
        if (DEBUG)
            log.debug("sendBackupSize(long): sending...");
        
        ctx.bout.write((byte)6);
        
        ctx.dout.writeLong( size );
        
		ctx.bout.flush();
    }

	/**
	 * Uploads the backup index. After a leading 0 byte, a second byte says whether a patch
	 * follows. It is 1 when followed by the patch length, the stored patch size, the 16-byte
	 * binary hash and the patch bytes, and 0 when no patch is available. If no patch was sent, or
	 * serverBusy returned non-zero, the full .z index follows as length plus content, and
	 * FullIndexFileSent is set.
	 */
	private void sendIdxFile() throws TransferException, InterruptedException {
    	try {
			log.info("Sending index file");
			boolean patchFailed = true;

			ctx.bout.write( 0 );

	    		String pHash = ctx.settings.getString("patch.hash", null);
	    		String pLongStr = ctx.settings.getString("patch.size", null);	    	    	
	    		// The patch is used only when the patched index file exists and both patch.hash
	    		// and patch.size are stored.
	    		if (Files.getFile(Files.PATCHED_INDEX).exists() && pHash != null && pLongStr != null) {
	    		    {
	    		        
	    		    // Patched Index File
		    	    	ctx.bout.write( 1 );
				File pFile = Files.getFile(Files.PATCHED_INDEX);
			    	ctx.dout.writeLong(pFile.length()); // Send the patch file length to SERVER.
			    	// send the patch size stored in the settings
        	            ctx.dout.writeLong(Long.parseLong(pLongStr));	    				    	
	    	    	// The stored hex hash is converted into ctx.netbuf, and only its first 16
	    	    	// bytes are sent.
	    	    	HexConvert.HexToBin(pHash.getBytes(), ctx.netbuf);
	        	        ctx.bout.write(ctx.netbuf,0,16);
	        	        InputStream fin = new FileInputStream(pFile);
			        try {
			        	totalSizeToSend = pFile.length();
				        if (ctx.showProgress) {
				    			ctx.stats.totalReset();
				    			ctx.stats.setTransferBounds(totalSizeToSend, totalSizeToSend);
				    	}		
			        	ctx.progressSend(fin, ctx.bout, pFile.length());
			        	}
			        finally {
			            fin.close();
			        }
			        ctx.bout.flush();
			        
			        // Any non-zero reply leaves patchFailed true, so the full index is sent next
			        // on the same connection, without another flag byte.
			        int ch =  ctx.serverBusy();
		    		if(ch == 0) {
							patchFailed = false;

							indexFileSize = ctx.backupStats.patchedIndexFileSize;
		    		}	
	    		    }
	    		} else {
					ctx.bout.write( 0 );
				}
	    		
	    		if (patchFailed) {
			    // Sent both when no patch was available and when the server rejected the patch;
			    // the warning below appears only if a patched index file exists.
			    File zIndexFile = new File(Files.getFile(Files.BACKUP_IDX_FILE).getAbsolutePath() + ".z");	        		        			
			    ctx.dout.writeLong(zIndexFile.length());
	        		if (Files.getFile(Files.PATCHED_INDEX).exists()) {
	        			String msg = Shortcuts.$L("A_B_C_Patched_index_file_send_failed");
	        				ctx.logger.logWarning(msg + " " + FormatUtils.formatDiskSize(zIndexFile.length()));
	        				ctx.logger.prlog(msg + " " + FormatUtils.formatDiskSize(zIndexFile.length()));

	        		}
			    InputStream fin = new FileInputStream(zIndexFile);
	        		try {
	        			totalSizeToSend = zIndexFile.length();
	        			if (ctx.showProgress) {
		        			ctx.stats.totalReset();
		        			ctx.stats.setTransferBounds(totalSizeToSend, totalSizeToSend);
		        		}
		        		
			        	ctx.progressSend(fin, ctx.bout, zIndexFile.length());
	        		}
	        		finally {
	        		    fin.close();
	        		}
	        		if (ctx.showProgress) {
	    	        		ctx.stats.updateProgress();
	    	    	    		ctx.stats.setCurrentFileName(" ");
	    	    	    	}
	        		ctx.bout.flush();
	        		ctx.serverBusy();
				
	        		// indexFileSize takes the same statistics field on both paths.
	        		indexFileSize = ctx.backupStats.patchedIndexFileSize;
	        		
        		    	ctx.request.getUserInfoProperties().setProperty("FullIndexFileSent", "true");
	    	}
    	} catch (IOException e) {
            // Any IOException in the index upload becomes a TransferException with the original
            // stack trace; an earlier error code is kept.
            if (ctx.error == 0)
                ctx.error = -2;
            ctx.logger.prlogErr(ctx.COMMS_ERROR_STR);
            ctx.logError($L("A_B_C_sendBackup_could_not_send_backup_index_file") + " " 
					   + e.getMessage(), e);
            TransferException err = new TransferException(ctx.COMMS_ERROR_STR);
            err.setStackTrace( e.getStackTrace() );
            throw err;
    	}
    		
    }

    /**
     * Reports a failed backup using the analysis carried by the request, which must be a
     * FailedBackupRequest. Nothing is thrown: each failure sets ctx.error only if it is still 0,
     * except an interrupt, which overwrites any code other than -4.
     */
    public void doNotifyFailedBackup() {

    	if( DEBUG )
			log.debug( "doNotifyFailedBackup: start" );

        // Stored in the context so getBackupAnalysis can report it.
        ctx.backupAnalysis = ((FailedBackupRequest) ctx.request).getAnalysis(); 

        // No connection is made when the connection is bypassed.
        if (!ctx.bypassConnection)
            try {
				ctx.getServerInformation(true);
			} catch( TransferException e ) {
				if( DEBUG )
					log.debug( "TransferException", e );
				if (ctx.error == 0)
					ctx.error = -8;
			} catch (IOException io) {
				if (DEBUG)
					log.debug("IOException", io);
				if (ctx.error == 0)
					ctx.error = -2;
				ctx.logger.prlogErr(ctx.COMMS_ERROR_STR);
			} catch (InterruptedException ie) {
                log.debug("Notify failed backup interrupted.", ie);
                if (ctx.error != -4) {
                    ctx.error = -12;
                    ctx.logger.prlogErr($L("Interrupted_by_user"));
                }
            } catch (AccountChangeException e) {
                if (DEBUG)
                    log.debug("AccountChangeException", e);
                MessageFormat mf = new MessageFormat($L("A_B_C_Group_change_failed_TEMPLATE"));
                String errorMsg = mf.format(new Object[] { e.getMessage() });
                ctx.logger.logError(errorMsg);
                if (ctx.error == 0) {
                    ctx.error = -8;
                }
            }
		
    }

    /**
     * Entry point for an upload. It sets the request properties, connects, runs sendBackup, and
     * maps each failure type to an error code and log messages instead of throwing. Callers read
     * ctx.error and isBackupTransferOk for the result.
     */
    public void transferBackup(File backupDir) {
		// The Z is a literal suffix, and the time zone is set to GMT so that the suffix matches
		// the formatted time.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    	 
		log.info("Transferring the backup data");

        // user settings..
        if (!UserSetting.CONNECTION_SSL_ENCRYPTION_ENABLED.getBoolean(ctx.settings)) {
            if (DEBUG)
                log.debug("doBackup: non-SSL");
            ctx.setProperty("request","backup");
            ctx.setupNonSecurePort();
        } else {
            if (DEBUG)
                log.debug("doBackup: SSL");
        }
        
		ctx.setProperty("request","backup");

		// Order matters: getCurrentBackupToken sets currentBackupDate, which the CurrentTime
		// property formats a few lines later.
		ctx.setProperty("lastbackuptoken", getLastBackupToken());
		ctx.setProperty("currentbackuptoken", getCurrentBackupToken());
		// ctx.request must be a BackupRequest here; its statistics supply every size and count
		// that follows.
		ctx.backupStats = ((BackupRequest)ctx.request).getBackupStats();
        ctx.setProperty("BackupStartTime", dateFormat.format(new Date(ctx.backupStats.backupCreateStart)));
        ctx.setProperty("CurrentTime", dateFormat.format(currentBackupDate));
		ctx.totalSelectionSize = ctx.backupStats.totalSelection;
		ctx.setTotalProtectedSize(ctx.backupStats.getTotalProtectedSize());
		newbackupsize = ctx.backupStats.totalBackupSize;
		ctx.backupAnalysis = ctx.backupStats.backupAnalysis;
		// Bytes to whole kilobytes: 5,242,880 bytes gives 5120.
		ctx.setProperty("selected_size", Integer.toString((int)(ctx.backupStats.totalSelection/1024)));
		ctx.setProperty("selected_files", Integer.toString(ctx.backupStats.totalFilesFolders));
		// Milliseconds to whole seconds: a preparation taking 125,400 ms from start to end gives
		// 125.
		ctx.setProperty("backup_prepare_time", Integer.toString((int)((ctx.backupStats.backupCreateEnd-ctx.backupStats.backupCreateStart)/1000)));
		ctx.setProperty("backup_api_enabled", UserSetting.BACKUP_ENABLE_BACKUPAPI.getString(ctx.settings));
          
        try {
			if (!UserSetting.CONNECTION_SSL_ENCRYPTION_ENABLED.getBoolean(ctx.settings)) {
				// if we're non-secure then we have to start comms NOW
		    	ctx.sendFileServerRequest();
			} else {
                ctx.loginAndAuthenticate(true);
			}
			sendBackup(backupDir);
		} catch( IndexException sqe ) {
			if (DEBUG)
				log.debug("IndexException", sqe);
			ctx.error = -31;
			ctx.logger.prlogErr($L("A_B_C_Backup_Transfer_Failed"));
			ctx.logger.logError
					   ($L("A_B_C_Backup_Transfer_Failed"),sqe);
	    } catch (IOException io) {
            if (DEBUG)
                log.debug("IOException", io);
            ctx.error = -2;
            ctx.logger.prlogErr(ctx.COMMS_ERROR_STR);
	 	    ctx.logger.prlogErr($L("A_B_C_Backup_Transfer_Failed"));
	 	    ctx.logger.logError
	 	    	   ($L("A_B_C_Backup_Transfer_Failed"),io);
	 	} catch (TransferException te) {
			if (DEBUG)
				log.debug("TransferException", te);
			if (ctx.error == 0)
				ctx.error = -2;
			ctx.logger.prlogErr($L("A_B_C_Backup_Transfer_Failed"));
			ctx.logger.logError
					   ($L("A_B_C_Backup_Transfer_Failed"),te);
	      } catch (InterruptedException ie) {
	    	  log.debug("Backup transfer interrupted.", ie);
	    	  if (ctx.error != -4) {
					ctx.error = -12;
					ctx.logError($L("Interrupted_by_user"));
					ctx.logger.prlogErr($L("Interrupted_by_user"));
			  }
		} finally {
			// always clean up the transmission store after the backup
			try {
				// Runs after success or any failure, so the transmission list never outlives the
				// transfer; a failed removal is only logged.
				Manager.getInstance().get(TxInfoStore.class).remove();
			} catch( Exception e ) {
				log.error( e.getMessage(), e );
			}
		}
    }
}
