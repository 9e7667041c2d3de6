/*
 * Polls the local service over its binary protocol for the current task id and turns the result
 * into actions on the Swing event thread. A backup id fires BACKUP_DETECTED, and the first other
 * id seen after a backup fires BACKUP_ENDED. Id 10 pauses the update and asks the user whether to
 * continue. With runOnce true the check makes one pass; otherwise it repeats every second and
 * reconnects after I/O failures.
 */
package com.jalvelio.agentconsole.main;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.tasks.UpdateOptionDlg;
import com.jalvelio.agentframework.localcomms.ClientComms;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class BackupInProgressCheck implements Runnable {
    public static final String BACKUP_DETECTED = "backupdetected";
    public static final String BACKUP_ENDED = "backupended";
    
    public static final String BACKUP_NOW = "backupnow";
    
	private static Logger log = Logger.getLogger(BackupInProgressCheck.class);
	private ActionListener action;
	/**
	 * Defaults to true, so the one-argument constructor makes a single check.
	 */
	private boolean runOnce = true;
	private boolean backupInProgress = false;

	public BackupInProgressCheck(ActionListener action) {
		this(action, true);
	}

	public BackupInProgressCheck(ActionListener action, boolean runOnce) {
		this.action = action;
		this.runOnce = runOnce;
	}

	public void run() {
		String host = Manager.getInstance().getService().getBinaryProtocolHost();
		int port = Manager.getInstance().getService().getBinaryProtocolPort();
		ClientComms comms = null;
		boolean updateDetected = false;

		try {
			for (boolean interrupted = false; !interrupted;) {
				boolean triggerBackup = false;
				boolean backupEnded = false;

				try {
					// The connection is created lazily and kept across passes; an IOException
					// drops it so the next pass reconnects.
					if (comms == null)
						comms = new ClientComms(host, port);

					int id = comms.getTaskId();

					// This fires on every pass that sees a backup id, so in looping mode the
					// detected action repeats once a second while the backup runs.
					if (AbstractServiceTask.isBackupTaskID(id)) {
						log.debug("backupInProgress = true");
						backupInProgress = true;
						triggerBackup = true;
					} else if (id == 10) {
						// An update is running
						if (!updateDetected) {
							// updateDetected limits the pause and dialog to once per update; it is
							// cleared only when an id that is neither a backup nor an update is
							// seen.
							updateDetected = true;
							comms.pauseUpdate();

							UpdateOptionDlg updateOptDlg = new UpdateOptionDlg(comms);
							updateOptDlg.cancelOrContinueUpdate();
						}
					} else {
						if (backupInProgress) {
							log.debug("backupEnded = true");
							log.debug("backupInProgress = false");
							backupEnded = true;
							backupInProgress = false;
						}

						updateDetected = false;
					}
				} catch (IOException e1) {
					log.debug(e1);
					if (comms != null)
						comms.disconnect();
					comms = null;
				}

				if (triggerBackup) {
					log.debug("Triggering backup dialog");
					try {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								action.actionPerformed(new ActionEvent(this, 0, BACKUP_DETECTED));
							}
						});
					} catch (Exception e) {
						log.error("Invoking backup detected action failed.", e);
					}
				} else if (backupEnded) {
					log.debug("Triggering backup ended");
					try {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								action.actionPerformed(new ActionEvent(this, 0, BACKUP_ENDED));
							}
						});
					} catch (Exception e) {
						log.error("Invoking backup ended action failed.", e);
					}
				}

				if (runOnce) {
					interrupted = true;
				} else {
					final long ONE_SECOND = 1000;

					try {
						Thread.sleep(ONE_SECOND);
					} catch (InterruptedException e) {
						// Interruption is only logged; in looping mode the loop never ends, so the
						// thread keeps polling.
						log.error("BackupInProgressCheck thread interrupted", e);
					}
				}
			}
		} finally {
			if (comms != null) {
				comms.disconnect();
			}
		}
	}
}
