/*
 * Supplies the Windows storage system, which it provides only on Windows, and creates it lazily.
 * getStorageSystem acquires the backup privilege on a new volume API and reads the OS version to
 * decide whether to use basic info and large fetch. It caches the result in a static field, so
 * every instance of this service returns the same object.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.google.common.base.Preconditions;
import com.sun.jna.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Win32StorageSystemService implements StorageSystemService {

	private static final Logger LOGGER = LoggerFactory.getLogger(Win32StorageSystemService.class);

	private static Win32StorageSystem storageSystem = null;

	@Override
	public String getName() {
		return "win32";
	}

	@Override
	public boolean canProvideStorageSystem() {
		return Platform.isWindows();
	}

	/**
	 * Parses os.version as a decimal, so "6.1" gives 6.1. A value that is not a plain decimal
	 * throws NumberFormatException.
	 */
	double getWindowsVersion() {
		return Double.parseDouble(System.getProperty("os.version"));
	}

	/**
	 * Checks whether large fetch operations are supported.
	 * @return boolean
	 */
	boolean isLargeFetchSupported() {
		// Versions 6.1 and above pass; 6.0 fails.
		return getWindowsVersion() >= 6.1;
	}

	/**
	 * Checks whether basic info retrieval is supported, i.e.
	 * {@code FindExInfoBasic} as the find info level.
	 * @return boolean
	 */
	boolean isBasicInfoSupported() {
		return getWindowsVersion() >= 6.1;
	}

	@Override
	public synchronized StorageSystem getStorageSystem() {
		// Throws IllegalArgumentException before anything is created when not running on Windows.
		Preconditions.checkArgument(canProvideStorageSystem(), "Windows operating system required");
		if (storageSystem == null) {
			Win32VolumeApi volumeApi = new Win32VolumeApi();
			try {
				volumeApi.acquireBackupPrivilege();
			} catch (UnhandledVolumeApiException ex) {
				// storageSystem stays null on this path, so a later call tries to acquire the
				// privilege again.
				throw new IllegalStateException("Failed to acquire backup privilege.", ex);
			}
			boolean basicInfoSupported = isBasicInfoSupported();
			boolean largeFetchSupported = isLargeFetchSupported();
			storageSystem = new Win32StorageSystem(volumeApi, basicInfoSupported, largeFetchSupported);
			LOGGER.debug("Windows storage system basic info query enabled: " + basicInfoSupported);
			LOGGER.debug("Windows storage system large fetch enabled: " + largeFetchSupported);
		}
		return storageSystem;
	}
}
