package com.jalvelio.agentservice.backup.patching;

import com.jalvelio.agentframework.core.RunContext;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.selection.filters.Filter;
import com.jalvelio.agentframework.selection.filters.FilterI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.text.FormatUtils;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * A class for determining which algorithm should be used for calculating differences between a source file and a target file. This class also
 * helps to determine whether an old version of the source file (that can be used as the patching target for a later version) is still
 * within the cache window.
 */
public class DiffStrategy {
	private static final Logger log = Logger.getLogger(DiffStrategy.class);
	/**
	 * Bytes per megabyte. PATCH_NOCACHE_ALGO_START is in megabytes, so a value of 100 means files
	 * above 104857600 bytes.
	 */
	private static final int MB = 1048576;
	// milliseconds in a day
	private static final long DAY_CONST = 86400000L;
	// captured once so that bulk calculations all use the same reference time
	private final long now = new Date().getTime();
	/**
	 * Size threshold in megabytes. It only applies when useFileSize is on.
	 */
	private final int noCacheAlgorithmStart;
	private final boolean enableDelta;
	private final boolean useFileSize;
	private final boolean useFilter;
	private final boolean orLogic;
	private final FilterI extFilter;
	/**
	 * When true, every file is delta blocked and all other delta flags are ignored.
	 */
	private final boolean alwaysDelta;
	/**
	 * -1 means no age limit; inCacheRule then accepts every time.
	 */
	private int cacheTime = -1;
	private long cacheWindow;

	public DiffStrategy(UserSettings settings) {
		// cache the back up setting (CACHE_BACKUP_TIME) with cacheTime for easier accessing and testing.
		setCacheTime(UserSetting.BACKUP_CACHE_TIME.getInt(settings));
		
		noCacheAlgorithmStart = UserSetting.PATCH_NOCACHE_ALGO_START.getInt(settings);
		alwaysDelta = UserSetting.BACKUP_MINIMIZE_DISKUSAGE.getBoolean(settings);
		// Outside server edition, and unless minimize disk usage is on, the configured delta
		// settings are ignored. Only *.pst and *.ost files are delta blocked, and only an
		// explicitly profiled false for PATCH_ENABLE_DELTA_BLOCKING turns that off.
		if (RunContext.getInstance(RunContextI.Type.SERVICE).isServerEdition() || alwaysDelta) {
			// server editions and the minimize disk usage mode take the delta settings as configured
			enableDelta = UserSetting.PATCH_ENABLE_DELTA_BLOCKING.getBoolean(settings);
			useFileSize = UserSetting.PATCH_DELTA_FILE_SIZE_ON.getBoolean(settings);
			orLogic = UserSetting.PATCH_DELTA_COND_OR.getBoolean(settings);
			useFilter = UserSetting.PATCH_DELTA_FILE_EXT_ON.getBoolean(settings);
			// using the Filter class's wildcard functionality (see API for specifics)
			String extFilterSpec = UserSetting.PATCH_DELTA_FILE_EXT_STR.getString(settings);
			extFilter = new Filter("delta", extFilterSpec, null);
		} else {
			// and this is the fallback functionality...
			String spec = "*.pst,*.ost";
			// ...modified by the user if s/he has edited the patching settings for some reason regardless of edition:
			boolean overrideDeltaWithProfiling = UserSetting.PATCH_ENABLE_DELTA_BLOCKING.isProfiled(settings) && !UserSetting.PATCH_ENABLE_DELTA_BLOCKING.getBoolean(settings);
			enableDelta = !overrideDeltaWithProfiling;
			useFileSize = false;
			orLogic = true;
			useFilter = true;
			// using the Filter class's wildcard functionality (see API for specifics)
			extFilter = new Filter("delta", spec, null);
		}
		
		log.info("Patching strategy: " + getDebugMessage());
	}
	
	/**
	 * Returns the debug message describing the active differencing strategy as a string.
	 * @return the debug message describing the active differencing strategy
	 */
	private String getDebugMessage() {
		// With AND logic a delta description is built only when both the size and the filter
		// condition are enabled; every other AND combination is reported as binary patch.
		if (alwaysDelta) return "always delta block";
		if (enableDelta) {
			StringBuilder builder = new StringBuilder();
			builder.append("delta block files ");
			if (orLogic) {
				if (useFileSize) {
					appendSizeToDebugMessage(builder);
					if (useFilter) {
						builder.append(" or ");
					}
				}
				if (useFilter) {
					appendFilterToDebugMessage(builder);
				}
				return builder.toString();
			} else {
				if (useFileSize && useFilter) {
					appendSizeToDebugMessage(builder);
					builder.append(" and ");
					appendFilterToDebugMessage(builder);
					return builder.toString();
				}
			}
		}
		return "always binary patch";
	}
	
	/**
	 * Appends the size part of the debug message to the received StringBuilder instance.
	 * @param builder the StringBuilder hosting the message
	 */
	private void appendSizeToDebugMessage(StringBuilder builder) {
		builder.append("larger than ");
		builder.append(FormatUtils.formatDiskSize(noCacheAlgorithmStart));
	}
	
	/**
	 * Appends the filter part of the debug message to the received StringBuilder instance.
	 * @param builder the StringBuilder hosting the message
	 */
	private void appendFilterToDebugMessage(StringBuilder builder) {
		builder.append("matching ");
		builder.append(extFilter.getDefinition());
	}
	
	/**
	 * Returns the algorithm that should be used for the given file, based on the file name and size.
	 * @param name the name of the file
	 * @param size the size of the file
	 * @return the appropriate {@link DiffAlgorithmType}
	 */
	public DiffAlgorithmType algorithmForFile(String name, long size) {
		// Order matters: alwaysDelta wins over enableDelta, so minimize disk usage forces delta
		// blocking even when delta blocking is disabled.
		if (alwaysDelta) return DiffAlgorithmType.DELTA_BLOCK;
		
		if (!enableDelta) return DiffAlgorithmType.BINARY_PATCH;
		// The cast widens to long before multiplying so large thresholds don't overflow int; 3000
		// * 1048576 is already above Integer.MAX_VALUE. A file exactly at the threshold does not
		// count as larger.
		if (useFileSize && size > (noCacheAlgorithmStart * (long) MB)) {
			// size condition alone is enough with '...or'
			if (orLogic) {
				return DiffAlgorithmType.DELTA_BLOCK;
			}
			// '...and' part, but no filter is used (makes no sense but let's back it up somehow...)
			if (!useFilter) {
				return DiffAlgorithmType.DELTA_BLOCK;
			}
			
			// '...and' part, filter always used this far
			if (extFilter.allowsThrough(name)) return DiffAlgorithmType.DELTA_BLOCK;
		}
		// Reached when the size test is off or not met. With OR logic the extension filter alone
		// can still select delta blocking; with AND logic such a file is always binary patched.
		if (orLogic) {
			if (useFilter) {
				if (extFilter.allowsThrough(name)) return DiffAlgorithmType.DELTA_BLOCK;
			}
		}
		return DiffAlgorithmType.BINARY_PATCH;
	}
	
	/**
	 * Sets cache time to specified length of time in days.
	 * 
	 * <p>A value of -1 places every file within the cache rule.</p>
	 * 
	 * @param days the time to cache diffs.
	 */
	public void setCacheTime(int days) {
		// Window in milliseconds; 7 days gives 604800000. For -1 the window is negative, but
		// inCacheRule tests cacheTime first.
		cacheTime = days;
		cacheWindow = DAY_CONST * cacheTime;
	}
	
	/**
	 * <p>Returns true if the cache time is -1 or the given time lies within the cache window before now.</p>
	 * 
	 * @param time the last access time of the source file in milliseconds
	 * @return true if the given time is within the cache rule
	 */
	public boolean inCacheRule(long time) {
		// Ages are measured from the time this instance was created. The comparison is strict, so
		// a time exactly one window old is outside. With a cache time of 0 only future times pass.
		return cacheTime == -1 || now - time < cacheWindow;
	}
}
