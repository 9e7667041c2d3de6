/*
 * Holds one flag, whether to skip the Exchange integrity check, and copies it to and from
 * UserSettings under the IGNORE_INTEGRITY_CHECK key. The flag defaults to false, so the check runs
 * unless a setting turns it off.
 */
package com.jalvelio.backup5.plugin.vss.exchange.backup;

import com.jalvelio.agentframework.settings.UserSettings;

import org.apache.log4j.Logger;

public class VssExBackupOptions {

	private final Logger logger = Logger.getLogger("VSS-PLUGIN");
	public static final String IGNORE_INTEGRITY_CHECK = "plugin.vss.exchange.integrity.ignore";
	private boolean ignoreIntegrityCheck = false;

	public boolean isIgnoreIntegrityCheck() {
		return this.ignoreIntegrityCheck;
	}

	public void setIgnoreIntegrityCheck(boolean ignoreIntegrityCheck) {
		this.ignoreIntegrityCheck = ignoreIntegrityCheck;
	}

	/**
	 * The current field value is the default for getBoolean, so a missing key keeps it; on an
	 * exception the error is logged and the field is left unchanged.
	 */
	public void populateFromUserSettings(UserSettings us) {
		try {
			this.ignoreIntegrityCheck = us.getBoolean(IGNORE_INTEGRITY_CHECK, this.ignoreIntegrityCheck);
		} catch (Exception e) {
			logger.error("Error loading integrity check setting for Exchange", e);
		}
	}

	/**
	 * Errors are logged and not thrown, so callers get no sign that the value was not stored.
	 */
	public void setInUserSettings(UserSettings us) {
		try {
			us.setBoolean(IGNORE_INTEGRITY_CHECK, ignoreIntegrityCheck);
		} catch (Exception e) {
			logger.error("Error setting integrity check setting for Exchange", e);
		}
	}

	@Override
	public String toString() {
		return String.format("Ignore Integrity Check: %s", this.ignoreIntegrityCheck);
	}
}
