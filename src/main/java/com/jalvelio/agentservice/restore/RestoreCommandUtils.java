/*
 * Reapplies an entry's saved metadata to a restored file: the first byte of the entry's extra data
 * selects security data, file attributes or folder attributes, and the remaining bytes go to
 * native platform calls. Empty data, a Windows drive directory and the Unix root are skipped, and
 * write failures become logged warnings instead of exceptions.
 */
package com.jalvelio.agentservice.restore;

import com.jalvelio.agentframework.os.win32.BackupApi;
import com.jalvelio.agentframework.restore.RestoreSetEntry;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.file.nativefs.LinuxFileNatives;
import com.jalvelio.util.file.nativefs.win32.BackupOutputStream;
import com.jalvelio.util.os.MacUtils;
import com.jalvelio.util.os.OperatingSystem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class RestoreCommandUtils {
	private static final Logger log4j = Logger
			.getLogger(RestoreCommandUtils.class);

	public static void restoreMetaInfo(String fileName, RestoreSetEntry entry,
			com.jalvelio.agentframework.logging.Logger logger) {
		// Null or empty extra data means nothing was saved, so no platform call is made.
		byte[] sd_data = entry.getExtra();
		if (sd_data == null || sd_data.length == 0) {
			if (log4j.isTraceEnabled())
				log4j.error("Skip meta data restore, none available for: "
						+ fileName);
			return;
		}

		String entryBackupPath = entry.getFullPath();
		// Matches a drive root such as "C:\".
		if ((entryBackupPath.length() == 3 && entryBackupPath.endsWith(":\\")) // A:
																				// only
																				// used
																				// on
																				// windows
		) {
			if (log4j.isTraceEnabled())
				log4j.trace("Skip meta data restore for drive directory: "
						+ fileName);
			return;
		}
		if (entryBackupPath.length() == 1 && entryBackupPath.endsWith("/")) {
			if (log4j.isTraceEnabled())
				log4j.trace("Skip meta data restore for root: " + fileName);
			return;
		}
		// Tags other than 0, 1 or 2 fall through and restore nothing.
		if (sd_data[0] == 0) {
			// Security Info
			if (log4j.isTraceEnabled())
				log4j.trace("Restore security meta data for: " + fileName);
			try {
				// The payload follows the tag byte, hence offset 1 and length minus 1; a 10-byte
				// array passes 9 bytes.
				if (OperatingSystem.isWindows()) {
					BackupApi.writeSecurityDescriptor(fileName, sd_data, 1,
							sd_data.length - 1);
				} else {
					if (LinuxFileNatives.isAvailable()) {
						// If Mac, then we've stored the file type code and the
						// creator code in the 'extra' attribute data
						// as well.
						if (OperatingSystem.isMac()) {
							// Type and creator codes are read only when more than 16 bytes exist,
							// as the two big-endian ints in the last 8 bytes, type first.
							if (sd_data.length > 16) {
								ByteBuffer metaInfoMac = ByteBuffer
										.wrap(sd_data);
								metaInfoMac.position(sd_data.length - 8); // Read
																			// last
																			// 8
																			// bytes
								MacUtils.setFileTypeAndCreator(
										entry.getFullPath(),
										metaInfoMac.getInt(),
										metaInfoMac.getInt());
							}
						}
						LinuxFileNatives.writeMetadata(fileName, sd_data, 1,
								sd_data.length - 1);
					}
				}
			} catch (IOException e) {
				// The warning goes to both logger channels and the exception is not rethrown.
				MessageFormat mf = new MessageFormat(
						Shortcuts.$L("R_C_Failed_restore_security_descript"));
				String s = mf.format(new Object[] { fileName, e.getMessage() });
				logger.prlogWarn(s);
				logger.logWarning(s);
			}
		} else if (sd_data[0] == 1) {
			// File Attributes
			if (log4j.isTraceEnabled())
				log4j.trace("Restore file attributes for: " + fileName);
			try {
				if (OperatingSystem.isWindows()) {
					ByteBuffer metaInfo = ByteBuffer.wrap(sd_data);
					// Bytes 1 to 4 form a big-endian int, e.g. 0,0,1,0 gives 256; non-Windows
					// systems skip this step.
					BackupApi.SetFileAttributes(fileName, metaInfo.getInt(1));
				}
			} catch (IOException e) {
				MessageFormat mf = new MessageFormat(
						Shortcuts.$L("R_C_Failed_restore_file_attributes"));
				String s = mf.format(new Object[] { fileName, e.getMessage() });
				logger.prlogWarn(s);
				logger.logWarning(s);
			}

		} else if (sd_data[0] == 2) {
			// Folder Attributes (write the backup stream data first, then the
			// attributes)
			if (log4j.isTraceEnabled())
				log4j.trace("Restore directory attributes for: " + fileName);
			try {
				if (OperatingSystem.isWindows()) {
					ByteBuffer metaInfo = ByteBuffer.wrap(sd_data);
					// Layout is tag, four attribute bytes, then backup stream data from offset 5;
					// the attributes are set only after the stream is written and closed.
					int attrib = metaInfo.getInt(1);
					BackupOutputStream bout = new BackupOutputStream(fileName,
							true);
					try {
						bout.write(sd_data, 5, sd_data.length - 5);
					} finally {
						bout.close();
					}
					// restore attributes for folder
					BackupApi.SetFileAttributes(fileName, attrib);
				}
			} catch (IOException e) {
				MessageFormat mf = new MessageFormat(
						Shortcuts.$L("R_C_Failed_restore_file_attributes"));
				String s = mf.format(new Object[] { entry.getFullPath(),
						e.getMessage() });
				logger.prlogWarn(s);
				logger.logWarning(s);
			}
		}
	}
}
