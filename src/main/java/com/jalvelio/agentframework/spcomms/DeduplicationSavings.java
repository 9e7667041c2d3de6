package com.jalvelio.agentframework.spcomms;

import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentservice.spcomms.SpConnectionContext;
import com.jalvelio.util.text.FormatUtils;

import java.io.IOException;

/**
 * What the storage platform already holds of a backup, sent after it received the index: on the wire
 * {@code L files, L bytes} (big-endian) of the files it will not need again.
 */
public class DeduplicationSavings {
	private final long filesAlreadyOnSP;
	private final long bytesSaved;

	public DeduplicationSavings(long filesAlreadyOnSP, long bytesSaved) {
		this.filesAlreadyOnSP = filesAlreadyOnSP;
		this.bytesSaved = bytesSaved;
	}

	/** Reads the message from the connection's input. */
	public static DeduplicationSavings receiveFromSP(SpConnectionContext ctx) throws IOException {
		long files = ctx.din.readLong();
		long bytes = ctx.din.readLong();
		return new DeduplicationSavings(files, bytes);
	}

	public long getFilesAlreadyOnSP() {
		return filesAlreadyOnSP;
	}

	public long getBytesSaved() {
		return bytesSaved;
	}

	/** Logs how many files need not be sent. */
	public void logAlreadyOnSP(Logger logger) {
		if (filesAlreadyOnSP > 0) {
			logger.logInfo(filesAlreadyOnSP + " files (" + FormatUtils.formatDiskSizeMinimumKiloByte(bytesSaved)
					+ ") already on the storage platform");
		}
	}

	/** Logs the transfer saved by deduplication. */
	public void logTxInfo(Logger logger) {
		logger.logInfo("Deduplication saved " + FormatUtils.formatDiskSizeMinimumKiloByte(bytesSaved) + " in "
				+ filesAlreadyOnSP + " files");
	}
}
