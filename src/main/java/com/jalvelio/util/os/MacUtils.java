package com.jalvelio.util.os;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Mac OS specific file helpers.
 */
public final class MacUtils {
	private static final Logger logger = Logger.getLogger(MacUtils.class);

	private MacUtils() {
	}

	/**
	 * Sets the classic Finder file type and creator codes (the first 8 bytes of com.apple.FinderInfo).
	 */
	public static void setFileTypeAndCreator(String path, int fileType, int creator) {
		String finderInfo = String.format("%08X%08X%048X", fileType, creator, 0);
		try {
			int rc = new ProcessBuilder("xattr", "-wx", "com.apple.FinderInfo", finderInfo, path).inheritIO().start()
					.waitFor();
			if (rc != 0) {
				logger.warn("xattr failed (" + rc + ") setting type/creator of " + path);
			}
		} catch (IOException e) {
			logger.warn("Could not set type/creator of " + path, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
