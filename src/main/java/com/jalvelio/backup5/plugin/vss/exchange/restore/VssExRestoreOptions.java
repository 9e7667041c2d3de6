/*
 * Holds the two Exchange restore flags, replaying logs and dismounting with overwrite allowed, and
 * moves them between these fields and UserSettings under the two key constants.
 * populateFromUserSettings reads them in and setInUserSettings writes them out. Each key is
 * handled in its own try block, so a failure on one key still lets the other be read or written.
 */
package com.jalvelio.backup5.plugin.vss.exchange.restore;

import com.jalvelio.agentframework.settings.UserSettings;

import org.apache.log4j.Logger;

public class VssExRestoreOptions {

	private final Logger logger = Logger.getLogger("VSS-PLUGIN");

	public static final String REPLAY_LOGS = "plugin.vss.exchange.replaylogs";
	public static final String DISMOUNT_AND_ALLOW_OVERWITE = "plugin.vss.exchange.dismountoverwrite";

	public boolean isDisMountAndAllowOverwriteOn() {
		return disMountAndAllowOverwriteOn;
	}

	public void setDisMountAndAllowOverwriteOn(boolean disMountAndAllowOverwriteOn) {
		this.disMountAndAllowOverwriteOn = disMountAndAllowOverwriteOn;
	}

	public boolean isReplayLogs() {
		return replayLogs;
	}

	public void setReplayLogs(boolean replayLogs) {
		this.replayLogs = replayLogs;
	}

	/**
	 * These are the defaults until populateFromUserSettings runs: logs are replayed and nothing is
	 * dismounted. Each value is also passed to getBoolean as the fallback for its key.
	 */
	private boolean replayLogs = true;
	private boolean disMountAndAllowOverwriteOn = false;

	public void populateFromUserSettings(UserSettings us) {
		
		// replay logs
		try {
			replayLogs = us.getBoolean(REPLAY_LOGS, replayLogs);
		} catch (Exception e) {
			logger.error("Error loading roll forward backup setting for Exchange", e);
		}
		
		// dismount and allow mdb overwrite
		try {
			disMountAndAllowOverwriteOn = us.getBoolean(DISMOUNT_AND_ALLOW_OVERWITE, disMountAndAllowOverwriteOn);
		} catch (Exception e) {
			logger.error("Error loading 'dismount and allow overwrite' backup setting for Exchange", e);
		}
	}

	public void setInUserSettings(UserSettings us) {
		
		// replay logs
		try {
			us.setBoolean(REPLAY_LOGS, replayLogs);
		} catch (Exception e) {
			logger.error("Error setting roll forward backup setting for Exchange", e);
		}

		// dismount and allow mdb overwrite
		try {
			us.setBoolean(DISMOUNT_AND_ALLOW_OVERWITE, disMountAndAllowOverwriteOn);
		} catch (Exception e) {
			logger.error("Error setting 'dismount and allow overwrite' backup setting for Exchange", e);
		}
	}

	@Override
	public String toString() {
		// With the defaults this prints "Replay Logs: true, Dismount & Allow Overwrite: false".
		return String.format("Replay Logs: %s, Dismount & Allow Overwrite: %s", replayLogs, disMountAndAllowOverwriteOn);
	}

}
