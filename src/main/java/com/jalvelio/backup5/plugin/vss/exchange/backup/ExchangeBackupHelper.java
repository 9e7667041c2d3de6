/*
 * Finds the local Exchange installation once, at construction, and then checks each indexed
 * snapshot file that is an .EDB database with the Exchange database utility. For each such file it
 * logs the database header and, unless user settings turn it off, runs an integrity check. The
 * constructor derives exchangePath, exchangeBinPath and eseUtilPath from the detected install
 * path. Results go to both the log4j debug logger and a PluginLogger wrapping whatever logger
 * setBackupLogger last received.
 */
package com.jalvelio.backup5.plugin.vss.exchange.backup;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.logging.NullLogger;
import com.jalvelio.agentframework.plugin.PluginLogger;
import com.jalvelio.agentframework.plugin.PluginMetaInfo;
import com.jalvelio.backup5.plugin.vss.exchange.common.ExchangeVersion;
import com.jalvelio.backup5.plugin.vss.nongeneric.BackupHelper;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.io.File;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class ExchangeBackupHelper implements BackupHelper {

	private final Logger debugLogger = Logger.getLogger("VSS-PLUGIN");
	private PluginMetaInfo pluginInfo;
	private PluginLogger backupLogger;
	private ExchangeVersion exchangeVersion;
	private String exchangePath;
	private String exchangeBinPath;
	private String eseUtilPath;

	public ExchangeBackupHelper(PluginMetaInfo pluginInfo) {
		if (pluginInfo == null) {
			throw new ArgumentNullException("pluginInfo");
		}
		this.pluginInfo = pluginInfo;
		// Passing null installs a NullLogger wrapper, so backupLogger is never null even if the
		// caller never supplies a logger.
		setBackupLogger(null);

		StringBuilder path = new StringBuilder();
		try {
			// The detector fills path with the install directory, or leaves it empty when it
			// reports NONE_FOUND.
			this.exchangeVersion = ExchangeVersion.checkLocalExchangeVersion(path);
			this.exchangePath = path.toString();
			debugLogger.info("Exchange Version Detected: " + exchangeVersion);
			debugLogger.info("Exchange Path Detected: " + path);
			this.exchangeBinPath = new File(exchangePath, "Bin").getAbsolutePath();
			this.eseUtilPath = new File(exchangeBinPath, "eseutil.exe").getAbsolutePath();
		} catch (Exception e) {
			// If anything here throws, exchangeVersion stays null, which does not match
			// NONE_FOUND, so postIndexed continues past its first check and relies on the
			// eseUtilPath null check instead.
			debugLogger.error("Problem obtaining Exchange Path: " + e.getMessage(), e);
		}

	}

	/**
	 * Replaces backupLogger with a new PluginLogger; null falls back to a NullLogger, which
	 * discards user-facing messages.
	 */
	public void setBackupLogger(com.jalvelio.agentframework.logging.Logger logger) {
		com.jalvelio.agentframework.logging.Logger log = logger == null ? new NullLogger() : logger;
		this.backupLogger = new PluginLogger(pluginInfo, log);
	}

	public void postIndexed(String snapshotFile) {
		if (exchangeVersion == ExchangeVersion.NONE_FOUND)
			return;
		debugLogger.debug("Exchange file added to index: " + snapshotFile);
		// The match ignores case, so "Priv1.edb" and "PRIV1.EDB" both qualify; other files are
		// only logged.
		if (snapshotFile.toUpperCase().endsWith(".EDB")) {
			// Only the file name, in single quotes, is used in messages; for example
			// "'Priv1.edb'".
			String mailboxfile = "'" + new File(snapshotFile).getName() + "'";
			if (this.eseUtilPath != null) {
				debugLogger.info("Dumping header for database " + mailboxfile);
				try {
					// The /MH run is read only from stdout until end of stream, and its exit code
					// is not checked; any failure here is logged and the integrity check still
					// follows.
					Process p = Runtime.getRuntime().exec(new String[]{eseUtilPath, "/MH", "\"" + snapshotFile + "\""});
					InputStream in = p.getInputStream();
					StringBuilder b = new StringBuilder();
					int c;
					while ((c = in.read()) > -1) {
						b.append((char) c);
					}
					debugLogger.info("Database Header: " + b.toString());
				} catch (Exception e) {
					debugLogger.error("Error obtaining database header: " + e.getMessage(), e);
				}
				// Options are read from user settings again for every .EDB file, so a setting
				// change applies to the next database without rebuilding this helper.
				VssExBackupOptions exOpts = new VssExBackupOptions();
				exOpts.populateFromUserSettings(Manager.getInstance().getCoreFactory().getUserSettings());
				if (!exOpts.isIgnoreIntegrityCheck()) {
					try {
						String s = "Doing an Integrity Check on database " + mailboxfile;
						this.backupLogger.logInfo(s);
						debugLogger.info(s);
						Process p;
						// Exchange 2003 gets the extra /i switch; every other detected version
						// runs with /k alone.
						if (ExchangeVersion.E2003 == this.exchangeVersion)
							p = Runtime.getRuntime().exec(new String[]{eseUtilPath, "/k", "/i", "\"" + snapshotFile + "\""});
						else
							p = Runtime.getRuntime().exec(new String[]{eseUtilPath, "/k", "\"" + snapshotFile + "\""});
						InputStream in = p.getInputStream();
						StringBuilder b = new StringBuilder();
						int c;
						while ((c = in.read()) > -1) {
							b.append((char) c);
						}
						// stdout is read to the end before waitFor, and exit code 0 counts as a
						// passed check; any other code is logged as a failure with the tool
						// output.
						if (p.waitFor() == 0) {
							s = "Integrity Check OK for " + mailboxfile + ".";
							this.backupLogger.logInfo(s);
							debugLogger.info(s);
							debugLogger.info(b.toString());
						} else {
							String err = "Integrity Check failed for " + mailboxfile + ".";
							this.backupLogger.logError(err);
							debugLogger.error(err);
							debugLogger.error(b.toString());
						}
					} catch (InterruptedException e) {
						// Re-sets the interrupt flag so callers can see it; no log entry is
						// written in this case.
						Thread.currentThread().interrupt();
					} catch (Exception e) {
						String s = "Failed to perform Integrity Check: " + e.getMessage();
						debugLogger.error(s, e);
						this.backupLogger.logError(s);
					}
				}
			}

		}
	}

}
