package com.jalvelio.agentservice.restore;

import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.type.Cast;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Typed view over the options map. If a key is absent, "permissions", "compression", "createdirs"
 * and "restoreempty" give true, "original" and "overwrite" give false, and the other getters give
 * null. A value of the wrong type throws ClassCastException.
 */
public class RestoreTaskOptions {

	/**
	 * The internal map that contains all options.
	 */
	private Map<String, Object> optionsMap;

	/**
	 * Constructor.
	 *
	 * @param optionsMap
	 */
	public RestoreTaskOptions(final Map<String, Object> optionsMap) {
		// The map is kept by reference, so later changes to it show through these getters.
		this.optionsMap = optionsMap;
	}

	/**
	 * Return the restore point selected.
	 */
	public Date getDate() {
		return (Date) optionsMap.get("date");
	}

	/**
	 * Check if restore has to be done directly to selected clients directly.
	 */
	public Boolean isRestoreDirect() {
		// Returns null when unset, and unboxing it then throws.
		return (Boolean) optionsMap.get("restoredirect");
	}

	/**
	 * Returns the backup set guid
	 */
	public UUID getBackupSetGuid() {
		return Cast.cast(optionsMap.get("backupset"), UUID.class);
	}

	/**
	 * Check if original permissions must be restored.
	 */
	public boolean isRestorePermissions() {
		if (null != optionsMap.get("permissions")) {
			return (Boolean) optionsMap.get("permissions");
		} else {
			return true;
		}
	}

	/**
	 * Returns the flag for the original location
	 */
	public boolean isRestoreToOrginalLocation() {
		Boolean original = (Boolean) optionsMap.get("original");
		if (original == null || !original) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns path where to extract files
	 */
	public String getExtractPath() {
		return (String) optionsMap.get("extractpath");
	}

	/**
	 * Returns true if Compression should be used
	 */
	public boolean isUseCompression() {
		Boolean compression = (Boolean) optionsMap.get("compression");
		if (compression == null) {
			return true;
		} else {
			return compression;
		}
	}

	/**
	 * Returns true if files can be overwritten
	 */
	public boolean isOverwrite() {
		Boolean overwrite = (Boolean) optionsMap.get("overwrite");
		if (overwrite == null) {
			return false;
		} else {
			return overwrite;
		}
	}

	/**
	 * Returns fileext
	 */
	public String getFilterExt() {
		String res = (String) optionsMap.get("filterext");
		// On case-insensitive file systems the value is lower-cased so matching ignores case.
		if (res != null && !OperatingSystem.isCaseSensitive())
			res = res.toLowerCase();

		return res;
	}

	/**
	 * Returns the path to filter
	 */
	public String getFilterPath() {
		String res = (String) optionsMap.get("filterpath");
		if (res != null && !OperatingSystem.isCaseSensitive())
			res = res.toLowerCase();

		return res;
	}

	/**
	 * Return the backup date for the filter
	 */
	public Date getFilterDate() {
		return (Date) optionsMap.get("filterdate");
	}

	/**
	 * Checks whether subfolders should be included
	 */
	public boolean isRecurse() {
		// Recursion is read from the "createdirs" key.
		if (null != optionsMap.get("createdirs")) {
			return (Boolean) optionsMap.get("createdirs");
		} else {
			return true;
		}
	}

	/**
	 * Returns if empty dirs must be restored.
	 */
	public boolean isRestoreEmpty() {
		if (null != optionsMap.get("restoreempty")) {
			return (Boolean) optionsMap.get("restoreempty");
		} else {
			return true;
		}
	}

	/**
	 * Returns the internal map.
	 *
	 * @deprecated Internal use only
	 */
	@SuppressWarnings("unused")
	@Deprecated
	public Map<String, Object> getInternalMap() {
		return optionsMap;
	}

}
