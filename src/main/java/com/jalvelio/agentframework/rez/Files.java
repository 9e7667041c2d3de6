package com.jalvelio.agentframework.rez;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Resolves the program's runtime files. The install directory is the folder named by the system property
 * "jalvelio.install.dir", else the working directory; folders moved by a user setting lie where it says.
 */
public final class Files {

	public static final String INSTALL_DIR_PROPERTY = "jalvelio.install.dir";

	public static final AppFile BACKUP_DIR = AppFile.BACKUP_DIR;
	public static final AppFile BACKUP_IDX_FILE = AppFile.BACKUP_IDX_FILE;
	public static final AppFile CACHE_DIR = AppFile.CACHE_DIR;
	public static final AppFile CONNECTION_FILE = AppFile.CONNECTION_FILE;
	public static final AppFile CRL_FILE = AppFile.CRL_FILE;
	public static final AppFile DB_DIR = AppFile.DB_DIR;
	public static final AppFile DEFAULTS_FILE = AppFile.DEFAULTS_FILE;
	public static final AppFile DEFAULT_SET_FILE = AppFile.DEFAULT_SET_FILE;
	public static final AppFile HEALTH_REPORT_TEMPLATE = AppFile.HEALTH_REPORT_TEMPLATE;
	public static final AppFile LAST_BACKUP_IDX = AppFile.LAST_BACKUP_IDX;
	public static final AppFile LB_SETTINGS_FILE = AppFile.LB_SETTINGS_FILE;
	public static final AppFile LOCKDOWN_FILE = AppFile.LOCKDOWN_FILE;
	public static final AppFile LOG_DIR = AppFile.LOG_DIR;
	public static final AppFile OLD_INDEX = AppFile.OLD_INDEX;
	public static final AppFile OLD_INDEX_DATABASE = AppFile.OLD_INDEX_DATABASE;
	public static final AppFile OLD_SET_FILE = AppFile.OLD_SET_FILE;
	public static final AppFile PATCHED_INDEX = AppFile.PATCHED_INDEX;
	public static final AppFile RESTORE_DIR = AppFile.RESTORE_DIR;
	public static final AppFile TRUST_STORE = AppFile.TRUST_STORE;

	private Files() {
	}

	public static File getInstallDir() {
		return new File(System.getProperty(INSTALL_DIR_PROPERTY, System.getProperty("user.dir"))).getAbsoluteFile();
	}

	/** The folder for the program's working state (statistics, restore extraction). */
	public static File getStateDir() {
		return getInstallDir();
	}

	/** The file, with folders placed by the process's user settings. */
	public static File getFile(AppFile file) {
		return getFile(file, needsSettings(file) ? currentSettings() : null);
	}

	/** The file, with folders placed by the given user settings (null: the default places). A work folder is created. */
	public static File getFile(AppFile file, UserSettings settings) {
		File parent = file.getParent() != null ? getFile(file.getParent(), settings) : getInstallDir();
		File result = new File(parent, file.getFilename());
		UserSetting location = file.getLocationSetting();
		if (location != null && settings != null && location.isDefined(settings))
			result = new File(location.getString(settings)).getAbsoluteFile();
		if (file.isWorkFolder() && !result.isDirectory() && !result.mkdirs())
			Logger.getLogger(Files.class).warn("Could not create folder " + result);
		return result;
	}

	public static String getFileName(AppFile file) {
		return getFile(file).getAbsolutePath();
	}

	private static boolean needsSettings(AppFile file) {
		for (AppFile f = file; f != null; f = f.getParent())
			if (f.getLocationSetting() != null)
				return true;
		return false;
	}

	private static UserSettings currentSettings() {
		try {
			return Manager.getInstance().getCoreFactory().getUserSettings();
		} catch (RuntimeException x) {
			Logger.getLogger(Files.class).debug("User settings not available, using default folders", x);
			return null;
		}
	}
}
