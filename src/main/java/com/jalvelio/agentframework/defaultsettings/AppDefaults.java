/*
 * Loads key-value defaults once, at construction, from the install directory's defaults file when
 * it is a regular file, else from the bundled resource, and serves them trimmed.
 */
package com.jalvelio.agentframework.defaultsettings;

import com.jalvelio.agentframework.rez.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/** Reads the defaults file of the install directory, else the defaults shipped with the program. */
public class AppDefaults implements AppDefaultsI {

	private static final Logger log = Logger.getLogger(AppDefaults.class);

	private final Properties properties = new Properties();

	public AppDefaults() {
		File file = Files.getFile(Files.DEFAULTS_FILE);
		try (InputStream in = file.isFile() ? new FileInputStream(file) : AppDefaults.class.getResourceAsStream("/defaults.properties")) {
			// A missing bundled resource leaves the properties empty, so every lookup returns its
			// default.
			if (in != null)
				properties.load(in);
		} catch (IOException x) {
			log.error("Could not read " + file, x);
		}
	}

	@Override
	public String getString(String key) {
		return getString(key, null);
	}

	@Override
	public String getString(String key, String defaultValue) {
		String value = properties.getProperty(key);
		// A blank value counts as absent, and " x " is returned as "x".
		return value == null || value.trim().length() == 0 ? defaultValue : value.trim();
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key);
		// Any value but true, in any case, parses as false, e.g. yes.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}
}
