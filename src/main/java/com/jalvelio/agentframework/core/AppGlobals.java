package com.jalvelio.agentframework.core;

import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The program's version and release facts, read from the app.properties resource beside this class.
 */
public final class AppGlobals {

	private static final Properties PROPERTIES = load();

	/** The version as shown, e.g. "v5.2.0.0". */
	public static final String APPVERSION = PROPERTIES.getProperty("app.version", "v0.0.0.0").trim();

	public static final String BUILD_NUMBER = PROPERTIES.getProperty("app.build.number", "0").trim();

	/** major, minor, release, maintenance, build. */
	public static final String[] VERSION_COMPONENTS = (APPVERSION.substring(1) + "." + BUILD_NUMBER).split("\\.");

	/** The version the service reports to its clients. */
	public static final String SERVICE_VERSION = APPVERSION.substring(1) + "." + BUILD_NUMBER;

	public static final ReleaseTarget RELEASE_TARGET = ReleaseTarget.valueOf(PROPERTIES.getProperty("app.edition", "DL").trim());

	private AppGlobals() {
	}

	private static Properties load() {
		Properties result = new Properties();
		try (InputStream in = AppGlobals.class.getResourceAsStream("app.properties")) {
			if (in != null)
				result.load(in);
		} catch (IOException x) {
			Logger.getLogger(AppGlobals.class).error("Could not read app.properties", x);
		}
		return result;
	}

	/** A release property (app.*, framework.version), the install or documents folder, or else a system property. */
	public static String getProperty(String name) {
		String result = PROPERTIES.getProperty(name);
		if (result != null)
			return result.trim();
		if ("app.installdir".equals(name))
			return Files.getInstallDir().getAbsolutePath();
		if ("user.docs.path".equals(name))
			return new File(System.getProperty("user.home"), "Documents").getAbsolutePath();
		return System.getProperty(name);
	}

	public static String getCopyrightYearRange() {
		return PROPERTIES.getProperty("app.copyright.from", "2004").trim() + "-" + Calendar.getInstance().get(Calendar.YEAR);
	}

	/** Whether the selection tree shows the user's documents folder: desktop edition on Windows only. */
	public static boolean showDocs() {
		return RELEASE_TARGET == ReleaseTarget.DL && OperatingSystem.isWindows()
				&& new File(getProperty("user.docs.path")).isDirectory();
	}
}
