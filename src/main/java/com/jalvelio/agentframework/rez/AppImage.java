/*
 * Names every image the program shows, each constant holding the file name of one GIF. ImageCache
 * looks the name up in the install directory's images folder first and then under /images/ on the
 * class path.
 */
package com.jalvelio.agentframework.rez;

/** The program's images, files in the install directory's images folder. */
public enum AppImage {
	ACCOUNT_UPGRADE_TB("account-upgrade-tb.gif"),
	BACKUPSET_CREATE("backupset-create.gif"),
	BACKUPSET_DELETE("backupset-delete.gif"),
	BACKUPSET_MANAGE("backupset-manage.gif"),
	BACKUPSET_RENAME("backupset-rename.gif"),
	BACKUP_TB("backup-tb.gif"),
	CALCULATE_TB("calculate-tb.gif"),
	DISK("disk.gif"),
	EXCLUDED_DISK("excluded-disk.gif"),
	EXCLUDED_FILE("excluded-file.gif"),
	EXCLUDED_FOLDER("excluded-folder.gif"),
	FILE("file.gif"),
	FOLDER("folder.gif"),
	GENERAL_FAIL_16("general-fail-16.gif"),
	HELP_TB("help-tb.gif"),
	ICON("icon.gif"),
	INCLUDED_DISK("included-disk.gif"),
	INCLUDED_EXCLUDED("included-excluded.gif"),
	INCLUDED_FILE("included-file.gif"),
	INCLUDED_FOLDER("included-folder.gif"),
	LOADING("loading.gif"),
	LOG_SUMMARY_DISABLED_TB("log-summary-disabled-tb.gif"),
	LOG_SUMMARY_TB("log-summary-tb.gif"),
	OPTIONS_TB("options-tb.gif"),
	PLUGIN_DESELECTED("plugin-deselected.gif"),
	PLUGIN_EXCLUDED("plugin-excluded.gif"),
	PLUGIN_INCLUDED("plugin-included.gif"),
	PLUGIN_INCLUDED_EXCLUDED("plugin-included-excluded.gif"),
	PLUGIN_SELECTED("plugin-selected.gif"),
	POWERED_TB("powered-tb.gif"),
	RESTORE_TB("restore-tb.gif"),
	SB_SERVICE_CONNECTED("sb-service-connected.gif"),
	SB_SERVICE_ERROR("sb-service-error.gif"),
	SCHEDULE_TB("schedule-tb.gif"),
	SEARCH_TB("search-tb.gif"),
	SERVER("server.gif"),
	SOME_SELECTED("some-selected.gif"),
	SOME_SELECTED_DISK("some-selected-disk.gif"),
	UNC_SHARE("unc-share.gif");

	/**
	 * A bare file name, not a path; the same name is used for the install folder and for the class
	 * path resource, so both copies must be named alike.
	 */
	private final String filename;

	AppImage(String filename) {
		this.filename = filename;
	}

	/**
	 * Callers must join this name to a folder themselves, as ImageCache does.
	 */
	public String getFilename() {
		return filename;
	}
}
