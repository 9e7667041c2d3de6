package com.jalvelio.util.setting;

import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * A properties file of the application, with the defaults that apply where the file has no value. The static
 * methods give the application's stores.
 */
public interface PropertyStore {

	/** The properties in the file; a copy of the defaults when there is no file. */
	Properties getProperties() throws IOException, PropertyStoreLoadException;

	/** Replaces the file's content with the given properties. */
	void setProperties(Properties properties) throws IOException;

	/** A copy of the defaults. */
	Properties getDefaultProperties();

	/** The file's properties over the defaults; the defaults alone when the file cannot be read. */
	Properties getPropertiesOrDefaults();

	/** {@link #getProperties()} as a map. */
	Map<String, Object> getPropertiesAsMap() throws IOException, PropertyStoreLoadException;

	/** {@link #getPropertiesOrDefaults()} as a map. */
	Map<String, Object> getPropertiesOrDefaultsAsMap();

	/** The user settings file. */
	static PropertyStore getUserPropertyStore() {
		return new PlainPropertyStore(Files.getFile(AppFile.USER_SETTINGS_FILE), "User settings");
	}

	/** The settings the storage platform's profile imposes: "p_" + the user settings file's name, beside it. */
	static PropertyStore getProfiledUserPropertyStore() {
		File user = Files.getFile(AppFile.USER_SETTINGS_FILE);
		return new PlainPropertyStore(new File(user.getParentFile(), "p_" + user.getName()), "Profiled settings");
	}

	/** The account defaults: storage platform address, group name and create key. */
	static PropertyStore getDefaultsPropertyStore() {
		return new PlainPropertyStore(Files.getFile(Files.DEFAULTS_FILE), "Account defaults");
	}

	/** The account settings; the file is encrypted with the password. */
	static PropertyStore getConnectionPropertyStore(String password) {
		return new EncryptedPropertyStore(Files.getFile(Files.CONNECTION_FILE), password);
	}

	/** The named file filters. */
	static PropertyStore getFiltersPropertyStore() {
		return new PlainPropertyStore(Files.getFile(AppFile.FILTERS_FILE), "Named filters");
	}

	/** The filters applied at first setup, shipped in the install directory. */
	static PropertyStore getDefaultFiltersPropertyStore() {
		return new PlainPropertyStore(new File(Files.getInstallDir(), "defaultfilters.properties"), "Default filters");
	}

	/** The administrator's lock-down (exclusions and locked features). */
	static PropertyStore getLockDownPropertyStore() {
		return new PlainPropertyStore(Files.getFile(AppFile.LOCKDOWN_FILE), "Lock-down");
	}

	/** The lock-down the storage platform's profile imposes. */
	static PropertyStore getProfiledLockDownPropertyStore() {
		return new PlainPropertyStore(Files.getFile(AppFile.PROFILED_LOCKDOWN_FILE), "Profiled lock-down");
	}

	/** The exclusions that apply when there is no lock-down file, shipped in the install directory. */
	static PropertyStore getDeniedPropertyStore() {
		return new PlainPropertyStore(new File(Files.getInstallDir(), "denied.properties"), "Denied files");
	}

	/** The service launcher's settings (service name, memory), in the install directory. */
	static PropertyStore getServicePropertyStore() throws IOException {
		return new PlainPropertyStore(new File(Files.getInstallDir(), "service.properties"), "Service");
	}

	/** The signing plug-in's settings. */
	static PropertyStore getSigningPropertyStore() {
		return new PlainPropertyStore(besideUserSettings("signing.properties"), "Signing");
	}

	private static File besideUserSettings(String name) {
		return new File(Files.getFile(AppFile.USER_SETTINGS_FILE).getParentFile(), name);
	}
}
