package com.jalvelio.agentframework.rez;

import com.jalvelio.agentframework.settings.UserSetting;

/**
 * Every runtime file and folder of the program, by its name. A folder may be moved by a user setting; a file lies
 * in the install directory or in the folder given as its parent. {@link Files} resolves them.
 */
public enum AppFile {
	// folders, relative to the install directory unless their setting names another place
	BACKUP_DIR("tobackup", UserSetting.BACKUP_TOBACKUP_DIR),
	CACHE_DIR("cache", UserSetting.BACKUP_CACHE_DIR),
	DB_DIR("db", UserSetting.DB_DIR),
	LOG_DIR("logs", UserSetting.LOG_DIR),
	RESTORE_DIR("restore"),
	JOURNAL_STATE_DIR("journal"),
	PLUGIN_DIR("plugins"),
	LANG_DIR("lang"),
	IMAGES_DIR("images"),
	// settings
	USER_SETTINGS_FILE("a5backup.properties"),
	CONNECTION_FILE("connection.properties"),
	DEFAULTS_FILE("defaults.properties"),
	FILTERS_FILE("filters.properties"),
	LOCKDOWN_FILE("system2.properties"),
	PROFILED_LOCKDOWN_FILE("p_system2.properties"),
	EXCLUSIONS_FILE("exclusions.xml"),
	DEFAULT_SET_FILE("backupset.xml"),
	OLD_SET_FILE("backupset.dat"),
	LB_SETTINGS_FILE("guisettings.obj"),
	LOG_SETTINGS_FILE("log.properties"),
	UI_LOG_SETTINGS_FILE("log-gui.properties"),
	CLI_LOG_SETTINGS_FILE("log-cli.properties"),
	HEALTH_REPORT_TEMPLATE("healthcheck-report.html"),
	// security
	TRUST_STORE("truststore.jks"),
	CRL_FILE("server.crl"),
	// index files
	BACKUP_IDX_FILE("backup.idx", DB_DIR),
	OLD_INDEX("previous.idx", DB_DIR),
	LAST_BACKUP_IDX("lastbackup.idx", DB_DIR),
	PATCHED_INDEX("patched.idx", DB_DIR),
	OLD_INDEX_DATABASE("backuplist.db", DB_DIR),
	NEW_INDEX_DATABASE("newbackuplist.db", DB_DIR);

	private final String filename;

	private final UserSetting location;

	private final AppFile parent;

	AppFile(String filename) {
		this(filename, null, null);
	}

	AppFile(String filename, UserSetting location) {
		this(filename, location, null);
	}

	AppFile(String filename, AppFile parent) {
		this(filename, null, parent);
	}

	AppFile(String filename, UserSetting location, AppFile parent) {
		this.filename = filename;
		this.location = location;
		this.parent = parent;
	}

	public String getFilename() {
		return filename;
	}

	/** The user setting that may move this folder, or null. */
	UserSetting getLocationSetting() {
		return location;
	}

	/** The folder this file lies in, or null for the install directory. */
	AppFile getParent() {
		return parent;
	}

	/** A folder the program writes into, created when first asked for. */
	boolean isWorkFolder() {
		return location != null || this == RESTORE_DIR || this == JOURNAL_STATE_DIR;
	}
}
