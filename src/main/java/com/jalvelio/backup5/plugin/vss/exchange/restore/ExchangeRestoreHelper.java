package com.jalvelio.backup5.plugin.vss.exchange.restore;

import com.jalvelio.agentframework.plugin.PluginLogger;
import com.jalvelio.backup5.plugin.vss.exchange.common.ExchangeVersion;
import com.jalvelio.backup5.plugin.vss.nongeneric.RestoreHelper;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.vss.VssException;
import com.jalvelio.vss.WMComponent;
import com.jalvelio.vss.WriterMetaData;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * The generic VSS plugin's interface to the various Exchange versions.
 * 
 * 
 */
public final class ExchangeRestoreHelper implements RestoreHelper {
	/**
	 * The version specific RestoreHelper.
	 */
	private RestoreHelper versionImpl;

	private Logger appLogger = Logger.getLogger("VSS-PLUGIN");

	/**
	 * Instantiates a new ExchangeRestoreHelper and forwards any restore calls
	 * to the version specific instance of RestoreHelper that supports the version
	 * of Exchange installed on the machine.
	 * 
	 * @param logger
	 *          the logger to use for GUI log messages
	 */
	public ExchangeRestoreHelper(PluginLogger logger) {
		if (logger == null)
			throw new ArgumentNullException("logger");

		versionImpl = null;

		// checkLocalExchangeVersion fills exPath. Only the 2007 and later implementations receive
		// it.
		StringBuilder exPath = new StringBuilder();
		try {
			appLogger.debug("Obtaining exchange version");
			ExchangeVersion exVersion = ExchangeVersion.checkLocalExchangeVersion(exPath);
			appLogger.info("Detected Exchange Version: " + exVersion);
			switch (exVersion) {
				case E2000:
				case E2003:
					versionImpl = new ExPre2007RestoreImpl(logger);
					break;

				case E2007:
					versionImpl = new Ex2007RestoreImpl(logger, exPath.toString());
					break;

				case E2010:
				case E2013:
					versionImpl = new Ex2010RestoreImpl(logger, exPath.toString());
					break;

				// When no Exchange is found, versionImpl stays null with no message. Every
				// delegate then does nothing, and preRestore returns -1.
				case NONE_FOUND:
					break;

				// For an unsupported version, versionImpl also stays null; only the GUI message is
				// logged.
				default:
					logger.logError("Unsupported Exchange Version");
					break;
			}
		} catch (IOException e) {
			this.appLogger.error("Error creating a version specific Exchange Helper.", e);
			logger.logError("Error creating a version specific Exchange Helper: " + e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvelio.backup5.plugin.vss.nongeneric.RestoreHelper#setOptions(java.lang.Object
	 * )
	 */
	@Override
	public void setOptions(Object options) {
		if (versionImpl != null) {
			versionImpl.setOptions(options);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalvelio.backup5.plugin.vss.nongeneric.RestoreHelper#preRestore(com.jalvelio.vss.WriterMetaData
	 * , com.jalvelio.vss.WMComponent)
	 */
	@Override
	public int preRestore(WriterMetaData metamData, WMComponent wmComp) throws VssException {
		if (versionImpl != null) {
			return versionImpl.preRestore(metamData, wmComp);
		} else {
			// This uses the same -1 failure code as the version-specific preRestore.
			return -1;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalvelio.backup5.plugin.vss.nongeneric.RestoreHelper#preRestoreComponentFiles(
	 * com.jalvelio.vss.WMComponent)
	 */
	@Override
	public void preRestoreComponentFiles(WMComponent wmComp) throws IOException {
		if (versionImpl != null) {
			versionImpl.preRestoreComponentFiles(wmComp);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalvelio.backup5.plugin.vss.nongeneric.RestoreHelper#postRestore(com.jalvelio.vss.WriterMetaData
	 * )
	 */
	@Override
	public void postRestore(WriterMetaData metamData) {
		if (versionImpl != null) {
			versionImpl.postRestore(metamData);
		}
	}
}
