package com.jalvelio.agentservice.cache;

import java.util.Date;

/**
 * The InCache rule defines whether a file that is not yet up to date in the cache should be uploaded permanently, 
 * thus refreshing the cache entry or not. The logic works on the principle of a sliding window. Files that have received
 * an update (or for which we have no previous backup) at a modification time <b>within</b> the defined sliding window size will
 * be permanently uploaded; for files that have received updates <b>outside</b> the window the new version will only be uploaded for 
 * the current backup (but not updated in the cache).
 *  
 *
 */
public class InCacheRule {
	/**
	 * 86,400,000 milliseconds per day.
	 */
	private static final long DAY_CONST = (1000l * 60 * 60 * 24);

	private final int cacheWindowDays;
	private final long cacheWindowMillis;
	
	/**
	 * The current time in milliseconds, taken when the rule is created.
	 */
	private long now;
	
	/**
	 * Patch files below this size in bytes will never be cached.
	 */
	private long patchMinFileSizeBytes;

	/**
	 * 
	 * @param cacheWindowDays number of days in the window, counting leftwards - use -1 to always cache
	 * @param patchMinFileSizeByes minimum file size in bytes for a file to be cached
	 */
	public InCacheRule(int cacheWindowDays, long patchMinFileSizeByes) {
		// Fixed at construction, so every check measures against the creation time.
		this.now = new Date().getTime();
		this.cacheWindowDays = cacheWindowDays;
		// Example: 7 days gives 604,800,000 ms. The negative value for -1 is never compared.
		this.cacheWindowMillis = DAY_CONST * cacheWindowDays;
		this.patchMinFileSizeBytes = patchMinFileSizeByes;
	}
	
	/**
	 * Applies the rule to a given file.
	 * @param fileLastModifiedTime the file's last modification time
	 * @param fileSizeBytes file size in bytes
	 * @param isMandatoryPatchFile whether the file is a mandatory patch file
	 * @return {@code true} if the file must have a copy in the cache, {@code false} if not
	 */
	public boolean mustHaveCopyInCache(long fileLastModifiedTime, long fileSizeBytes, boolean isMandatoryPatchFile) {
		// Checked first, so a mandatory patch file below the minimum size is still not cached.
		if (fileSizeBytes < patchMinFileSizeBytes) {
			return false;
		} else if (isMandatoryPatchFile) {
			return true;
		} else {
			if (cacheWindowDays == -1) { // cache windows omitted
				return true;
			} else if (now - fileLastModifiedTime < cacheWindowMillis) {
				return true;
			}			
		}
		return false;
	}

}
