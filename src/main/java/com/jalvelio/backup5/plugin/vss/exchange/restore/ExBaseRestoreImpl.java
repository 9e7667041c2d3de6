/*
 * Shared base for the Exchange restore helpers. It holds the untyped options object and two
 * loggers, and gives the no-op defaults for the RestoreHelper hooks. It also supplies typed access
 * to the options and the renaming of log and checkpoint files to ".old".
 */
package com.jalvelio.backup5.plugin.vss.exchange.restore;

import com.jalvelio.agentframework.plugin.PluginLogger;
import com.jalvelio.agentframework.selection.filters.ExtensionFileFilter;
import com.jalvelio.backup5.plugin.vss.nongeneric.RestoreHelper;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.vss.WMComponent;
import com.jalvelio.vss.WriterMetaData;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

abstract class ExBaseRestoreImpl implements RestoreHelper {

	/**
	 * Filled through setOptions; getOptions yields null unless it holds a VssExRestoreOptions.
	 */
	protected Object options;
	protected Logger appLogger = Logger.getLogger("VSS-PLUGIN");
	protected PluginLogger logger;

	/**
	 * A null logger is rejected here, so subclasses can call logger without checking it.
	 */
	protected ExBaseRestoreImpl(PluginLogger logger) {
		if (logger == null) {
			throw new ArgumentNullException("logger");
		}
		this.logger = logger;
	}

	public void setOptions(Object options) {
		this.options = options;
	}

	public void preRestoreComponentFiles(WMComponent component) throws IOException {
	}

	public void postRestore(WriterMetaData metaData) {
	}

	/**
	 * A wrong type or null is logged as an error and returns null, which callers treat as "do
	 * nothing".
	 */
	protected VssExRestoreOptions getOptions() {
		if (options instanceof VssExRestoreOptions) {
			return (VssExRestoreOptions) options;
		}
		appLogger.error(String.format("Expected options object to be an instance of %s but found %s", VssExRestoreOptions.class.getName(), options == null ? "Null" : options.getClass().getName()));
		return null;
	}

	/**
	 * Each .log file is renamed with ".old" appended, then each .chk file; for example E00.log
	 * becomes E00.log.old. listFiles returns null when the path is not a readable directory, and
	 * both loops are then skipped.
	 */
	protected void renameOldFiles(File storageGroupDir) {
		appLogger.info("Renaming log and checkpoint files in " + storageGroupDir);
		String newExt = ".old";
		File[] oldLogFiles = storageGroupDir.listFiles(new ExtensionFileFilter(".log", "log files"));
		if (oldLogFiles != null && oldLogFiles.length > 0) {
			String msg = "Renaming log files";
			this.logger.logInfo(msg);
			for (int i = 0; i < oldLogFiles.length; i++) {
				File newFile = new File(oldLogFiles[i].getAbsolutePath() + ".old");
				// An existing ".old" file is deleted first so the rename is not blocked by an
				// earlier run's leftovers.
				newFile.delete();
				appLogger.info(String.format("Renaming %s to %s", oldLogFiles[i], newFile));
				// A failed rename is logged as a warning and the loop moves on to the next file.
				if (!oldLogFiles[i].renameTo(newFile)) {
					msg = "Failed to rename " + oldLogFiles[i] + " to " + newFile;
					this.logger.logWarning(msg);
				}
			}
		}

		// Checkpoint files follow the same delete, rename and warn pattern as the log files above.
		File[] chkFiles = storageGroupDir.listFiles(new ExtensionFileFilter(".chk", "checkpoint files"));
		if (chkFiles != null && chkFiles.length > 0) {
			String msg = "Renaming checkpoint files";
			this.logger.logInfo(msg);
			for (int i = 0; i < chkFiles.length; i++) {
				File newFile = new File(chkFiles[i].getAbsolutePath() + ".old");
				newFile.delete();
				appLogger.info(String.format("Renaming %s to %s", chkFiles[i], newFile));
				if (!chkFiles[i].renameTo(newFile)) {
					msg = "Failed to rename " + chkFiles[i] + " to " + newFile;
					this.logger.logWarning(msg);
				}
			}
		}


	}


}
