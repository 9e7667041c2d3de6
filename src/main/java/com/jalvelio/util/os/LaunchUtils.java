/*
 * Opens a URL in the desktop browser through java.awt.Desktop when it supports browsing, and
 * otherwise by starting the platform's opener command. I/O and runtime failures are logged rather
 * than thrown.
 */
package com.jalvelio.util.os;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.apache.log4j.Logger;

/**
 * Opens documents in the programs of the desktop.
 */
public final class LaunchUtils {
	private static final Logger logger = Logger.getLogger(LaunchUtils.class);

	private LaunchUtils() {
	}

	/**
	 * Opens the url in the default web browser.
	 */
	public static void launchBrowser(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(URI.create(url));
			} else if (OperatingSystem.isWindows()) {
				// The started process is not waited for, so a failure inside the opener itself is
				// not noticed here.
				new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
			} else if (OperatingSystem.isMac()) {
				new ProcessBuilder("open", url).start();
			} else {
				new ProcessBuilder("xdg-open", url).start();
			}
		} catch (IOException | RuntimeException e) {
			// A malformed url also ends up here, since URI.create throws IllegalArgumentException.
			logger.error("Could not open browser for " + url, e);
		}
	}
}
