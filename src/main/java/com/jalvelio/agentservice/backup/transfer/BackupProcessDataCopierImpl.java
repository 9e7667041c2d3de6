/*
 * Runs one backup transfer from start to finish. It opens the copy connection, builds and
 * initialises an SpConnectionI, and runs it on an SpConnectionThread while polling for
 * interruption. Afterwards it copies account limits and flags from the server's user info into
 * settings and state. When the transfer succeeds it also processes the server's error list and
 * updates the cache. Listeners added here are lent to the copy connection for the whole of
 * transfer and to the cache updater during updateCache, and are removed in finally blocks. Every
 * early exit closes the copy connection, and interruption paths end with error code -12.
 */
package com.jalvelio.agentservice.backup.transfer;

import com.jalvelio.agentframework.backup.tx.ErrorListIteratorI;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.index.opened.IndexStateOpened;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.os.dialup.DialupException;
import com.jalvelio.agentframework.settings.Settings;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.settings.UserSettingsManager;
import com.jalvelio.agentframework.spcomms.ErrorResponse;
import com.jalvelio.agentframework.spcomms.SpConnectionI;
import com.jalvelio.agentservice.backup.BackupProcessState;
import com.jalvelio.agentservice.backup.BackupProcessUtils;
import com.jalvelio.agentservice.backup.BackupProgressListener;
import com.jalvelio.agentservice.backup.cacheupdate.BackupProcessCacheUpdater;
import com.jalvelio.agentservice.backup.cacheupdate.BackupProcessCacheUpdaterBuilder;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.spcomms.SpConnectionBuilder;
import com.jalvelio.agentservice.spcomms.SpConnectionThread;
import com.jalvelio.util.stream.Progress;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class BackupProcessDataCopierImpl implements BackupProcessDataCopier {

	private static final Logger log = Logger.getLogger(BackupProcessDataCopierImpl.class);
	private final com.jalvelio.agentframework.logging.Logger logger;
	private final MessageBundle logMessages;
	private final UserSettings userSettings;
	private final Progress totalProgress;
	private final BackupProcessState state;
	private final BackupProcessCacheUpdaterBuilder cacheUpdaterBuilder;
	private final SpConnectionBuilder spConnectionBuilder;
	private final BackupProcessDataCopyConnection copyConnection;
	private final UserSettingsManager userSettingsManager;
	/**
	 * Listeners are notified in registration order; a listener added twice is notified twice.
	 */
	private final List<BackupProgressListener> progressListeners = new ArrayList<BackupProgressListener>();

	public BackupProcessDataCopierImpl(com.jalvelio.agentframework.logging.Logger logger, MessageBundle logMessages, UserSettings userSettings, Progress totalProgress,
			BackupProcessState state, BackupProcessCacheUpdaterBuilder cacheUpdaterBuilder, SpConnectionBuilder spConnectionBuilder,
			BackupProcessDataCopyConnection copyConnection, UserSettingsManager userSettingsManager) {
		this.logger = logger;
		this.logMessages = logMessages;
		this.userSettings = userSettings;
		this.totalProgress = totalProgress;
		this.state = state;
		this.cacheUpdaterBuilder = cacheUpdaterBuilder;
		this.spConnectionBuilder = spConnectionBuilder;
		this.copyConnection = copyConnection;
		this.userSettingsManager = userSettingsManager;
	}
	
	@Override
	public void addProgressListener(BackupProgressListener listener) {
		progressListeners.add(listener);
	}
	
	@Override
	public void removeProgressListener(BackupProgressListener listener) {
		progressListeners.remove(listener);
	}
	
	/**
	 * transfer raises event 5 once the connection is initialised and event 6 after the transfer
	 * thread has finished.
	 */
	private void raiseProgressEvent(int eventId) {
		for (BackupProgressListener listener : progressListeners) {
			listener.onProgressEvent(eventId);
		}
	}

	@Override
	public ErrorResponse transfer() {
		try {
			if(log.isDebugEnabled()) {
				log.debug("transfer: start");
			}
	
			// Listeners are forwarded before Open, so they also receive the events the copy
			// connection raises when it opens and closes.
			for (BackupProgressListener listener : progressListeners) {
				copyConnection.addProgressListener(listener);
			}
			
			//Open dialup connection
		    totalProgress.clear();
		    try {
		        copyConnection.Open();
		    } catch (DialupException te) {
		        logger.prlogErr(logMessages.getString("B_P_Connection_error") + ':' + te.getMessage());
		        state.setDialupError(true);
		        logger.logError(te.getMessage());
		        copyConnection.Close();
		        // The dialup error code is passed through, with -1 as the response code.
		        return new ErrorResponse(te.getErrorcode(), -1);
		    } catch (InterruptedException ie) {
				logger.logError(ie.getMessage());
		        copyConnection.Close();
		        return new ErrorResponse(-12, -1);
		    }
		    
		    // isInterrupted leaves the flag set, so the later Thread.interrupted checks still see
		    // it.
		    if (Thread.currentThread().isInterrupted()) {
		        copyConnection.Close();
				return new ErrorResponse(-12, -1);
			}
		    
			SpConnectionI bc;
			try {
				// The statistics are set before build so the connection records into the state's
				// shared BackupStats.
				spConnectionBuilder.setStatistics(state.getBackupStats());
				bc = spConnectionBuilder.build();
			} catch (Exception ex) {
				if(log.isDebugEnabled()) {
					log.debug("Exception", ex);
				}
	            String emsg = logMessages.getString("B_P_Could_Not_Initialize_Communications_Implementation");
	            logger.prlogErr(emsg);
	            logger.prlogErr(logMessages.getString("B_P_Please_Contact_Your_Administrator"));
	            logger.logError(emsg + ": " + ex.getMessage());
	            copyConnection.Close();
	            return new ErrorResponse(-8, -1);
			}
			
			try{
		        bc.init();
		    } catch (Exception ex) {
		        // After a failed init, the error recorded on bc is returned as it stands instead
		        // of a fixed code.
		        ErrorResponse e = bc.getError();
		        logger.prlogErr(logMessages.getString("B_P_Invalid_connection_settings"));
		        logger.logError(logMessages.getString("B_P_Invalid_connection_settings"), ex);
		        copyConnection.Close();
		        return e;
		    }
	
		    Date txStartTime = new Date();
		    state.getBackupStats().backupTransferStart = txStartTime.getTime();
		    raiseProgressEvent(5);
		    
		    // Thread.interrupted clears the flag. The watchdog is stopped here, just as it is
		    // after a normal transfer.
		    if (Thread.interrupted()) {
		    	bc.stopWatchDog();
		    	copyConnection.Close();
		    	return new ErrorResponse(-12, -1);
		    }

		    logger.logFine(logMessages.getString("B_P_Starting_data_transfer")
			           + ' ' + BackupProcessUtils.getFriendlyLogFormat().format(txStartTime));
		    
		    if(log.isDebugEnabled()) {
		    	log.debug("transfer: pre-transfer");
		    }

		    // Stays at code 0 unless the polling loop is interrupted. A 0 is later replaced by
		    // bc's own error.
		    ErrorResponse err = new ErrorResponse(0, -1);
	
			SpConnectionThread ct = new SpConnectionThread(bc, logger, 0);
			ct.start();
			// Polls every 300 ms until the thread ends or bc's error code becomes -4. On
			// interruption the thread is interrupted and joined for up to 5 seconds, and the loop
			// exits even if the thread is still alive.
			while (ct.isAlive() && bc.getError().getErrorCode() != -4) {
				if (Thread.currentThread().isInterrupted()) {
					ct.interrupt();
					try {
						ct.join(5000);
					} catch (InterruptedException ie) {
						err = new ErrorResponse(-12, -1);
					}
					break;
				}
				
				try	{
					Thread.sleep(300);
				} catch (InterruptedException ex) {
					err = new ErrorResponse(-12, -1);
					try	{
						ct.interrupt();
						ct.join(5000);
					} catch (InterruptedException ix) {
						err = new ErrorResponse(-12, -1);
					}
					// Restoring the flag makes the Thread.interrupted check after the teardown
					// return -12.
					Thread.currentThread().interrupt(); // restore interrupt flag
					break;
				}
			}
			
			if(log.isDebugEnabled()) {
				log.debug("transfer: post-transfer");
			}
	
			if (bc.isBypassConnection()) {
				state.setBypassConnection(true);
			}
	
			// The user info must be read here, before setRequest(null) detaches the request
			// further down.
			Properties userInfoProps = bc.getRequest().getUserInfoProperties();
			if(userInfoProps != null) {
				String accountLimitStr = userInfoProps.getProperty("Limit");
				String accountHardLimitStr = userInfoProps.getProperty("HardLimit");
				boolean settingsChanged = false;
				
				// A limit is stored only when present and different from the current value, which
				// reads as "" when unset. For example, a stored "10" and a received "10" change
				// nothing, so no save happens.
				if (accountLimitStr != null && !UserSetting.BACKUP_ACCOUNT_LIMIT.
						getString(userSettings, "").equals(accountLimitStr)){
					UserSetting.BACKUP_ACCOUNT_LIMIT.setValue(userSettings, accountLimitStr);
					settingsChanged = true;
				}
				
				if (accountHardLimitStr != null && !UserSetting.BACKUP_ACCOUNT_HARD_LIMIT.
						getString(userSettings, "").equals(accountHardLimitStr)) {
					UserSetting.BACKUP_ACCOUNT_HARD_LIMIT.setValue(userSettings, accountHardLimitStr);
					settingsChanged = true;
				}
				
				if(settingsChanged) {
					try {
						userSettingsManager.saveUserSettings();
					} catch (InterruptedIOException ex) {
						Thread.currentThread().interrupt(); // restore interrupt flag
					} catch (IOException e) {
						log.warn("Exception", e);
						logger.prlogWarn("Unable to save new account limit");
						logger.logWarning("Unable to save new account limit");
					}

				}
	
				if (userInfoProps.getProperty("FullIndexFileSent") != null) {
					state.getBackupStats().fullIndexWasSent = true;
				}
			}
			state.setDeduplicationSavings(bc.getDeduplicationSavingsInfo());
	
			ct = null;
			bc.setRequest(null);
			bc.setLogger(null);
			bc.setCallback(null);
			bc.setPartProgress(null);
			bc.setProgress(null);
			bc.setPasswordRequestor(null);
			bc.stopWatchDog();
			raiseProgressEvent(6);
			
			if (Thread.interrupted()) {
				copyConnection.Close();
				return new ErrorResponse(-12, -1);
			}
	
			// A nonzero code from the polling loop, such as -12, takes precedence over bc's own
			// error.
			if(err.getErrorCode() == 0) {
				err = bc.getError();
			}
			
			// Bypass success needs a zero response code; the error code is not checked.
			if(state.isBypassConnection() && err.getResponseCode() == 0) {
				state.setBypassSuccess(true);
			}
	
			copyConnection.Close();
			Date stoptime = new Date();
			state.getBackupStats().backupTransferEnd = stoptime.getTime();
	
			String dailyMsg = bc.getDailyMsg();
			if (dailyMsg != null && !"".equals(dailyMsg)) {
				state.setDailyMessage(dailyMsg);
			}
	
			if(bc.isBackupTransferOk()) {
				if(log.isDebugEnabled()) {
					log.debug("transfer: transfer is ok");
				}
				// Elapsed whole seconds are split into minutes and seconds; for example, 125
				// seconds gives min 2 and secs 5.
				int tsecs = (int) ((stoptime.getTime() - txStartTime.getTime())/1000);
				int min = tsecs / 60;
				int secs = tsecs - min * 60;
				
				logger.logFine(logMessages.getString("B_P_Data_transfer_completed")
				           + ' ' + BackupProcessUtils.getFriendlyLogFormat().format(stoptime));
				Settings settings = userSettingsManager.getEffectiveSettings();
				// Null settings count as "minimise disk usage" being off, so the completion
				// message is printed.
				if (settings == null || !settings.getBoolean(UserSetting.BACKUP_MINIMIZE_DISKUSAGE)) {
					MessageFormat mformat = new MessageFormat("");
					mformat.applyPattern(logMessages.getString("B_P_Data_Transfer_Completed_TEMPLATE"));
					Object[] margs = new Object[] { min, secs };
					String msg = mformat.format(margs);
					logger.prlog(msg);
				}
				logger.logInfo(logMessages.getString("B_P_Backup_was_successful"));
	
				// Code -19 means bc's response holds an error list. After it is processed, err is
				// reset to 0 so only updateCache can still turn the result into a failure.
				if(err.getErrorCode() == -19) {
					Object errorFile = bc.getResponse();
					handleErrorList(errorFile);
					// Files in the error list do not fail the backup
					err = new ErrorResponse(0, -1);
				}
				err = updateCache(err);

				if (bc.getVerRestart()) {
					state.setVersionRestartEnabled(true);
				}
			} else {
				if(log.isDebugEnabled()) {
					log.debug("transfer: error code = " + err);
				}
			}
	
			bc = null;
			return err;
		} finally {
			// Runs on every path, including early returns, so listeners never stay attached to the
			// copy connection.
			for (BackupProgressListener listener : progressListeners) {
				copyConnection.removeProgressListener(listener);
			}
		}
	}

	/**
	 * Builds an updater that shares the state's statistics and index model. It returns -29 when
	 * update reports false and otherwise returns err unchanged.
	 */
	private ErrorResponse updateCache(ErrorResponse err) {
		BackupProcessCacheUpdater cacheUpdater = cacheUpdaterBuilder.setStatistics(state.getBackupStats())
			.setIndexModel(state.getIndexModel()).build();
		try {
			for (BackupProgressListener listener : progressListeners) {
				cacheUpdater.addProgressListener(listener);
			}
			if(!cacheUpdater.update()) {
				err = new ErrorResponse(-29, -1);
			}
		} finally {
			for (BackupProgressListener listener : progressListeners) {
				cacheUpdater.removeProgressListener(listener);
			}
		}
		return err;
	}

	/**
	 * Opens a new index from the factory and walks its error list inside one transaction, deleting
	 * each hash from the backup list and logging it as not processed. Any exception is only
	 * logged, so a failure here does not change the result of transfer.
	 */
	private void handleErrorList(Object errorFile) {
		logger.prlog("Processing error list");
		logger.logFine("Processing error list");
		logger.flush();
		final String strNotProcessed = logMessages.getString("B_P_not_processed_on_server_full_backup");

		IndexModel indexModel = null;
		try {
			try {
				indexModel = BackupCoreFactory.getIndexModel();
				indexModel.openNewIndex();
				
				// For every error
				ErrorListIteratorI it = null;
				String name = null;
				try {
					IndexStateOpened idx = indexModel.queryStateOperations(IndexStateOpened.class);
					it = idx.getErrorListIterator();
					idx.beginTransaction();
					while (it.hasNext()) {
						it.next();
						try {
							name = idx.getFileByNameHash(it.getHash());
							// A hash with no matching name is skipped and stays in the backup
							// list. An IndexException is logged, and the entry is then still
							// warned about and deleted.
							if(name == null) {
								logger.logError(logMessages.getString("B_P_File_Hash_In_Error_List_Was_Not_Found_In_This_Backup") + ' ' + it.getHash());
								continue;
							}
						} catch (IndexException e) {
							logger.logError(logMessages.getString("B_P_File_Hash_In_Error_List_Was_Not_Found_In_This_Backup") + ' ' + it.getHash());
						}
						logger.logWarning(name + ' ' + strNotProcessed);
						log.warn(name + ' ' + strNotProcessed);
						idx.deleteFromBackupList(it.getHash());
					}
					idx.endTransaction();			
				} finally {
					// The iterator is closed before the index model, through nested finally
					// blocks.
					if (it != null) {
						it.close();
					}
				}
			} finally {
				if (indexModel != null) {
					indexModel.close();
				}
			}
			logger.logFine("Processed error list");
			logger.flush();
		} catch (Exception e) {
			logger.logError("Failed to process error list:" + e.getMessage());
		}
	}

}
