package com.jalvelio.util.os;

import java.io.File;

/**
 * {@link OsUtils} for systems without special rules: any writable folder can take a backup.
 */
public class DefaultOSUtils implements OsUtils {

	@Override
	public Boolean isBackupDrive(String path) {
		File f = new File(path);
		return f.isDirectory() && f.canWrite();
	}
}
