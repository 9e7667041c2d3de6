/*
 * Checks that a directory is writable by creating a temporary file in it and writing a configured
 * number of 1024-byte blocks. It returns false on any exception while creating or writing, and
 * true otherwise.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class DefaultWritableDiskCheck implements WritableDiskCheck {
	private static final Logger log = Logger.getLogger(DefaultWritableDiskCheck.class);
	private UserSettings userSettings;
	
	public DefaultWritableDiskCheck(UserSettings userSettings) {
		this.userSettings = userSettings;
	}
	
	@Override
	public boolean check(File dirToCheck) {
		try {
			File tempFile = File.createTempFile("writeTest", ".tmp", dirToCheck);
			try (
				BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(tempFile), 4096)
			) {
				int testfileSize = UserSetting.BACKUP_TESTFILE_SIZE.getInt(userSettings);
				byte[] filler = new byte[1024];
				Arrays.fill(filler, (byte)'0'); //fill with '0'
				// For example, a setting of 10 writes 10240 bytes. A setting of 0 or less writes
				// nothing and still returns true.
				for(int i = 0; i < testfileSize; i++) {
					bos.write(filler);
				}
			} finally {
				if(tempFile != null) {
					tempFile.delete();
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
