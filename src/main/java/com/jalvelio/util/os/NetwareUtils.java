package com.jalvelio.util.os;

/**
 * {@link OsUtils} for NetWare: any writable volume but SYS: can take a backup.
 */
public class NetwareUtils extends DefaultOSUtils {

	@Override
	public Boolean isBackupDrive(String path) {
		return !path.toUpperCase().startsWith("SYS:") && super.isBackupDrive(path);
	}
}
