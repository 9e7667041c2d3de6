/*
 * Identifies the installed Exchange release by probing registry keys from newest to oldest. It
 * reports the install path through an optional StringBuilder. Any Exception raised during
 * detection ends as NONE_FOUND with the builder cleared.
 */
package com.jalvelio.backup5.plugin.vss.exchange.common;

import com.jalvelio.agentframework.os.win32.BackupApi;
import com.jalvelio.agentframework.os.win32.RegKey;
import com.jalvelio.agentframework.os.win32.RegValue;
import com.jalvelio.agentframework.os.win32.RegistryApi;
import com.jalvelio.agentframework.os.win32.RegistryQuery;
import com.jalvelio.util.text.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

public enum ExchangeVersion {
	NONE_FOUND, E2000, E2003, E2007, E2010, E2013;

	private static final Logger debugLogger = Logger.getLogger("VSS-PLUGIN");

	/**
	 * Looks up the version of the locally-installed exchange server and returns an enum for it.  If <code>pPath</code>
	 * is present, it gets populated with the path.
	 *
	 * @param pPath Optional string builder to hold the exchange path.  Pass null if you don't care.
	 */
	public static ExchangeVersion checkLocalExchangeVersion(StringBuilder pPath) throws IOException {
		debugLogger.info("Detecting Exchange Version...");
		ExchangeVersion result = NONE_FOUND;
		String exPath = "";
		try {
			// Enables the backup, restore and security privileges for the process before any
			// registry reads.
			BackupApi.setPrivilege("SeBackupPrivilege", true);
			BackupApi.setPrivilege("SeRestorePrivilege", true);
			BackupApi.setPrivilege("SeSecurityPrivilege", true);
			// If the v15 setup key exists, the method returns E2013 at once. Its MsiInstallPath
			// goes into pPath without the empty-path and exists-on-disk checks applied below.
			RegistryQuery q = RegistryQuery.at("HKLM\\SOFTWARE\\Microsoft\\ExchangeServer\\v15\\Setup");
			debugLogger.debug("Looking for Exchange 2013: " + q.toString());
			if (q.exists()) {
				RegValue v = q.get("MsiInstallPath");
				if (pPath != null) {
					pPath.setLength(0);
					pPath.append(v.getStringValue());
				}
				return E2013;
			}

			RegKey setup;
			// Opening the v14 key sets E2010. Otherwise the older Exchange\Setup key is tried and
			// result stays NONE_FOUND for now; if that key also fails, the outer catch handles it.
			try {
				String key = "SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup";
				debugLogger.debug("Looking for " + key);
				setup = RegistryApi.RegOpenKeyEx(RegKey.HKLM, key);
				result = E2010;
			} catch (Exception e) {
				String key = "SOFTWARE\\Microsoft\\Exchange\\Setup";
				debugLogger.debug(String.format("Error: %s. Now looking for %s", e.getMessage(), key), e);
				setup = RegistryApi.RegOpenKeyEx(RegKey.HKLM, key);
			}


			RegValue val = new RegValue();
			// If MsiInstallPath is present, E2010 is kept, or E2007 is chosen for the older key.
			// If it is missing, ExchangeServerAdmin is read and the result is E2003, even when the
			// v14 key was opened.
			try {
				debugLogger.debug("Looking for MsiInstallPath key");
				RegistryApi.RegGetValue(setup, "MsiInstallPath", val);
				exPath = val.getStringValue();
				if (result != E2010)
					result = E2007;
			} catch (Exception e) {
				debugLogger.debug(String.format("Error: %s. Now looking for %s", e.getMessage(), "MsiInstallPath"), e);
				RegistryApi.RegGetValue(setup, "ExchangeServerAdmin", val);
				exPath = val.getStringValue();
				result = E2003;
			} finally {
				// The key is closed whichever value lookup succeeded.
				RegistryApi.RegCloseKey(setup);
			}
			// An empty path or a directory missing on disk throws here, so the outer catch turns
			// it into NONE_FOUND.
			if (!StringUtils.hasText(exPath)) {
				throw new IOException("Unable to obtain exchange install path");
			}

			if (!new File(exPath).exists()) {
				throw new FileNotFoundException("Exchange path does not exist on disk: " + exPath);
			}

			if (pPath != null) {
				pPath.setLength(0);
				pPath.append(exPath);
			}
		} catch (Exception e) {
			// The builder is cleared so callers never see a partial path alongside NONE_FOUND.
			debugLogger.debug("Failed get local exchange version.", e);
			if (pPath != null) {
				pPath.setLength(0);
			}
			result = NONE_FOUND;
		}
		return result;

	}

}
