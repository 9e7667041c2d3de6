/*
 * Sends the daily message unchanged to prlog. Unless the message is just a line break, it then
 * strips tags and logs each non-empty line at info level.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.util.text.StringUtils;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class DailyMessageToLogWriterImpl implements DailyMessageToLogWriter {
	private static final Logger log = Logger.getLogger(DailyMessageToLogWriterImpl.class);
	private static final String EMPTY_LINE = "<br>\r\n";
	
	@Override
	public void write(com.jalvelio.agentframework.logging.Logger logger, String dailyMsg) {
		if(dailyMsg == null) {
			return;
		}
		logger.prlog(dailyMsg);
		// contentEquals compares the whole string, so a break with other text around it is still
		// split and logged.
		if(dailyMsg.contentEquals(EMPTY_LINE)) {
			return; //do not print empty lines
		}
		
		try {
			dailyMsg = StringUtils.removeTags(dailyMsg);
			StringTokenizer tokens = new StringTokenizer(dailyMsg, "\r\n");
			while(tokens.hasMoreTokens()) {
				logger.logInfo(tokens.nextToken());
			}
		} catch(Exception e) { }
	}
}
