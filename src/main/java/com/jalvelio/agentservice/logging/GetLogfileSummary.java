/*
 * Summarises one log file from the log directory as a map of three lists: errors, warnings and
 * lastLines. The file is read twice. The first pass sorts every line by LogLineType, keeping all
 * errors and the first 100 warnings. The second pass starts near the end and keeps every line
 * whose type is known. Each kept line has characters invalid in XML removed, and the file name
 * must resolve inside the log directory.
 */
package com.jalvelio.agentservice.logging;

import com.jalvelio.agentframework.logging.LogLineType;
import com.jalvelio.util.text.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class GetLogfileSummary {
	private String logFileName;
	private File logDir;
	private static Logger logger = Logger.getLogger(GetLogfileSummary.class);


	public GetLogfileSummary(File logDir, String logFileName) {
		this.logFileName = logFileName;
		this.logDir = logDir;
	}


	public Map<String,Collection<String>> execute() throws IOException {
		logger.info("Summary retrieved from file: "+logFileName);
		File logFile = resolveInLogDir(logDir, logFileName);

		// No charset is given, so the platform default decodes the file.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile)));
		Collection<String> errors = new ArrayList<String>();
		Collection<String> warnings = new ArrayList<String>();
		Collection<String> lastLines = new ArrayList<String>();
		Map<String,Collection<String>> summary = new HashMap<String,Collection<String>>(3);
		summary.put("errors", errors);
		summary.put("warnings", warnings);
		summary.put("lastLines", lastLines);
		String line = reader.readLine();
		// Line types are refreshed for the current locale before any line is classified.
		LogLineType.updateForLocale();
		while (line != null) {
			if (LogLineType.lineTypeOf(line) == LogLineType.ERROR) {
				errors.add(StringUtils.stripNonValidXMLCharacters(line));
			}
			else {
				if ((LogLineType.lineTypeOf(line) == LogLineType.WARNING) && (warnings.size() < 100)) {
					warnings.add(StringUtils.stripNonValidXMLCharacters(line));
				}
			}
			line = reader.readLine();
		}
		reader.close();

		reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile)));
		// Skips all but about the last 1024 characters, so the first line read may start mid-line;
		// files shorter than that are read whole.
		reader.skip(Math.max(logFile.length()-1024, 0));
		line = reader.readLine();
		while (line != null) {
			if (LogLineType.lineTypeOf(line) != LogLineType.UNKNOWN) {
				lastLines.add(StringUtils.stripNonValidXMLCharacters(line));
			}
			line = reader.readLine();
		}
		reader.close();

		return summary;
	}


	private static File resolveInLogDir(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String basePath = (dir != null ? dir : new File("")).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("log file is not in the log directory");
		}
		return file;
	}
}
