/*
 * Writes a summary of the backup-related user settings to the given log4j logger as info lines.
 * logOnOff and logInt both log a setting and return its value, which lets execute branch on the
 * same read. Follow-up lines such as the snapshot path, segment size or compression thresholds are
 * printed only when their parent setting applies. Some lines appear only on Windows, and the
 * background IO throttle line only on Windows Vista or later.
 */
package com.jalvelio.agentservice.logging;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.invoke.constructs.Command;
import com.jalvelio.util.os.OperatingSystem;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class BackupStartInfoLogGenerator implements Command {
	private final Logger logger;
	private final UserSettings settings;

	public BackupStartInfoLogGenerator(Logger logger, UserSettings settings) {
		this.logger = logger;
		this.settings = settings;
	}

	/**
	 * Logs '<label> is On' or 'Off' and returns the boolean so callers can use it as a condition.
	 */
	private boolean logOnOff(String s, UserSetting setting) {
		boolean res = setting.getBoolean(settings);
		logger.info(s + " is "  + (res ? "On" : "Off"));
		return res;
	}

	private int logInt(String s, UserSetting setting) {
		int res = setting.getInt(settings);
		logger.info(s + " is "  + res);
		return res;
	}

	/**
	 * fmt follows String.format, so a literal percent sign must be written %%.
	 */
	private void log(String fmt, Object... params) {
		logger.info(String.format(fmt, params));
	}

	public void execute() {
		// An empty proxy string means no proxy; the value must not be null, since isEmpty is
		// called on it.
		if (!UserSetting.CONNECTION_PROXY.getString(settings).isEmpty()) {
			log("Proxy is: %s", UserSetting.CONNECTION_PROXY.getString(settings));
		} else {
			log("Proxy is off");
		}

		if (SystemUtils.IS_OS_WINDOWS) {
			logOnOff("Change Journal", UserSetting.BACKUP_ENABLE_CHANGEJOURNAL);
		}

		// Only one backup mode is reported, in this order: snapshot, then streaming, then
		// segmented, otherwise local payload. Once an earlier mode is on, the later settings in
		// the chain are not read.
		if (logOnOff("Snapshot backup", UserSetting.DR_DISK_BACKUP)) {
			log("Snapshot destination is %s", UserSetting.DR_DISK_BACKUP_PATH.getString(settings));
		} else if (logOnOff("Streaming backup", UserSetting.BACKUP_MINIMIZE_DISKUSAGE)) {
			// do nothing: already logged by logOnOff()
		} else {
			if (logOnOff("Segmented backups", UserSetting.BACKUP_SEGMENTED_BACKUP)) {
				logInt("Segment Size", UserSetting.BACKUP_SEGMENT_LIMIT);
				logOnOff("Looping to send all segments", UserSetting.BACKUP_SEGMENTED_LOOP);
			} else {
				log("Local payload backup is enabled");
			}
		}

		if (SystemUtils.IS_OS_WINDOWS) {
			logOnOff("VSS", UserSetting.BACKUP_ENABLE_VSS);
		}

		logOnOff("Async streams", UserSetting.ASYNC_STREAMS_ENABLED);

		logOnOff("SSL Encryption", UserSetting.CONNECTION_SSL_ENCRYPTION_ENABLED);

		// Compression details apply only for a level above zero. A compression thread count other
		// than 1 also prints the size below which compression stays single threaded.
		if (logInt("Compression level", UserSetting.BACKUP_COMPRESSION_LEVEL) > 0) {
			log("Files smaller than %d bytes won't be compressed", UserSetting.BACKUP_COMPRESSION_MINFILESIZE.getInt(settings));
			if (logOnOff("No compression filter", UserSetting.BACKUP_NOCOMPRESSION_FILTER_ON)) {
				log("These files won't be compressed: %s", UserSetting.BACKUP_NOCOMPRESSION_FILTER.getString(settings));
			}
			if (logInt("Compression thread count", UserSetting.COMPRESSION_THREAD_COUNT) != 1) {
				log("Files smaller than %d bytes will use single threaded compression",UserSetting.COMPRESSION_PARALLEL_SIZE_THRESHOLD.getInt(settings));
			}
		}

		if (SystemUtils.IS_OS_WINDOWS && OperatingSystem.isWinVistaPlus()) {
			logOnOff("Background IO Throttle", UserSetting.BACKUP_THREADING_BACKGROUND);
		} else {
			// With a delay setting of 20 this prints 'slowdown of 20%'.
			log("IO Throttle is applying a slowdown of %d%%", UserSetting.BACKUP_IO_DELAY.getInt(settings));
		}

		log("Backup thread priority is %d where the range is %d - %d and normal is %d", UserSetting.BACKUP_PRIORITY.getInt(settings),Thread.MIN_PRIORITY,Thread.MAX_PRIORITY, Thread.NORM_PRIORITY);

		// The fixed limit is reported only when that setting is profiled and switched on;
		// otherwise the throttle-limits string is printed.
		if (UserSetting.CONNECTION_TX_LIMIT.isProfiled(settings) && UserSetting.CONNECTION_TX_LIMIT_ON.getBoolean(settings)) {
			logInt("Network Throttle limit", UserSetting.CONNECTION_TX_LIMIT);
		} else {
			log("Network Throttle limits: %s", UserSetting.BACKUP_THROTTLE_LIMITS.getString(settings));
		}

		if (logOnOff("Auto log deletion", UserSetting.LOG_DELETEOLD)) {
			log("Logs older than %d days will be deleted", UserSetting.LOG_DELETEOLD_DAYS.getInt(settings));
		}
		if (logInt("Binary Patching Thread Count", UserSetting.PATCHING_THREAD_COUNT) != 1) {
			log("Files smaller than %d bytes will use single threaded binary patching", UserSetting.PATCHING_PARALLEL_SIZE_THRESHOLD.getInt(settings));
		}
	}
}
