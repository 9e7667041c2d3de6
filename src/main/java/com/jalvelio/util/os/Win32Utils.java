package com.jalvelio.util.os;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;

/**
 * {@link OsUtils} for Windows: a backup drive is a fixed or removable local drive other than the system drive.
 */
public class Win32Utils extends DefaultOSUtils {

	@Override
	public Boolean isBackupDrive(String path) {
		String systemDrive = System.getenv("SystemDrive");
		if (systemDrive != null && path.toUpperCase().startsWith(systemDrive.toUpperCase())) {
			return false;
		}
		int type = Kernel32.INSTANCE.GetDriveType(path);
		return (type == WinBase.DRIVE_FIXED || type == WinBase.DRIVE_REMOVABLE) && super.isBackupDrive(path);
	}
}
