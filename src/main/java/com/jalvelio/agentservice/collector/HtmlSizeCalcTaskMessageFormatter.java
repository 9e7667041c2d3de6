package com.jalvelio.agentservice.collector;

import com.jalvelio.util.text.FormatUtils;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * An HTML progress message, for the console's and the web page's progress display.
 */
public class HtmlSizeCalcTaskMessageFormatter implements SizeCalcTaskMessageFormatter {
	@Override
	public String format(long items, long nodes, long totalSize, String folder) {
		return "<html>Files: <b>" + items + "</b> in <b>" + nodes + "</b> folders<br>Size: <b>"
				+ FormatUtils.formatDiskSize(totalSize) + "</b><br>" + StringEscapeUtils.escapeHtml4(folder) + "</html>";
	}
}
