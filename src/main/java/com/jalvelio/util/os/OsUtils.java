package com.jalvelio.util.os;

/**
 * System specific helpers, chosen by {@link OperatingSystem#local()}.
 */
public interface OsUtils {

	/**
	 * @param path a root of the file system, e.g. "E:\"
	 * @return whether a backup image can be written to that volume
	 */
	Boolean isBackupDrive(String path);
}
