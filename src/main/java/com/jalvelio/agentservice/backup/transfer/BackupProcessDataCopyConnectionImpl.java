/*
 * Wraps an optional dialup link around a backup transfer. Dialup is used only when the account's
 * "lan" property is not "on", and a missing property counts as "on". Both methods raise their
 * progress event (11 for Open, 12 for Close) before the LAN check, so listeners see them even when
 * no dialup happens. Close may leave the link up on server edition, or when the backup callback
 * declines a forced hang-up.
 */
package com.jalvelio.agentservice.backup.transfer;

import com.jalvelio.agentframework.backup.BackupCallback;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.os.dialup.DialupException;
import com.jalvelio.agentframework.os.dialup.DialupManagerI;
import com.jalvelio.agentservice.backup.BackupDialupConnectionListener;
import com.jalvelio.agentservice.backup.BackupProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class BackupProcessDataCopyConnectionImpl implements
		BackupProcessDataCopyConnection {

	private static final Logger log = Logger.getLogger(BackupProcessDataCopyConnectionImpl.class);
	private final com.jalvelio.agentframework.logging.Logger logger;
	private final MessageBundle logMessages;
	private final Properties accountSettings;
	private final BackupCallback backupCallback;
	private final DialupManagerI dialupManager;
	private final List<BackupProgressListener> progressListeners = new ArrayList<BackupProgressListener>();
	
	public BackupProcessDataCopyConnectionImpl(com.jalvelio.agentframework.logging.Logger logger, MessageBundle logMessages,
			Properties account, BackupCallback backupCallback, DialupManagerI dialupManager) {
		this.logger = logger;
		this.logMessages = logMessages;
		this.accountSettings = account;
		this.backupCallback = backupCallback;
		this.dialupManager = dialupManager;
	}

	@Override
	public void addProgressListener(BackupProgressListener listener) {
		progressListeners.add(listener);
	}
	
	@Override
	public void removeProgressListener(BackupProgressListener listener) {
		progressListeners.remove(listener);
	}
	
	private void raiseProgressEvent(int eventId) {
		for (BackupProgressListener listener : progressListeners) {
			listener.onProgressEvent(eventId);
		}
	}

	@Override
	public void Open() throws DialupException, InterruptedException {
		if(log.isDebugEnabled()) {
			log.debug("OpenConnection: start");
		}
		raiseProgressEvent(11);
		// The comparison is exact, so any value other than "on", including "ON", leads to dialing.
		String lanState = accountSettings.getProperty("lan", "on");

		if(lanState.equals("on")) {
			return;
		}

		logger.logFine(logMessages.getString("B_P_Opening_dialup_connection"));

		dialupManager.connect(new BackupDialupConnectionListener(logger));
	}

	@Override
	public void Close() {
		if(log.isDebugEnabled()) {
			log.debug("CloseConnection: start");
		}
		raiseProgressEvent(12);
		String lanState = accountSettings.getProperty("lan", "on");

		if(lanState.equals("on")) {
			return;
		}

		if(dialupManager.isConnected()) {
			// On server edition the link is left open when isConnectedAndNotGrabbed is false.
			if(Manager.isServerEdition() && !dialupManager.isConnectedAndNotGrabbed()) {
				logger.logInfo("Leaving shared dialup connection open");
				return;
			}
			
			dialupManager.disconnect();
			
			// If the normal disconnect did not drop the link, disconnectNow is used only when the
			// backup callback agrees; otherwise the link stays up.
			if (dialupManager.isConnected()) {
				if (backupCallback.shouldCloseConnection()) {
					logger.logInfo(logMessages.getString("Hanging_up"));
					logger.prlog(logMessages.getString("Hanging_up"));
					dialupManager.disconnectNow();
				}
			}
		}
	}
}
