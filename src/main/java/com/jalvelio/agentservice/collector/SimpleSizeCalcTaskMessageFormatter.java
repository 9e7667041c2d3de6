package com.jalvelio.agentservice.collector;

import com.jalvelio.util.text.FormatUtils;

/**
 * A plain text progress message, for logs.
 */
public class SimpleSizeCalcTaskMessageFormatter implements SizeCalcTaskMessageFormatter {
	@Override
	public String format(long items, long nodes, long totalSize, String folder) {
		// Gives one plain line, e.g. "3 files in 2 folders, <size>: /data", with the size
		// formatted by FormatUtils.formatDiskSize.
		return items + " files in " + nodes + " folders, " + FormatUtils.formatDiskSize(totalSize) + ": " + folder;
	}
}
