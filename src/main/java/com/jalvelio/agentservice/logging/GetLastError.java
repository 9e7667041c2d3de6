/*
 * Reports the last error code as a map with key "code". Only when that code is nonzero does it add
 * a "summary", taken from the most recently modified .log or .rlog file in the log directory
 * through GetLogfileSummary. With no such file, the summary key is left out.
 */
package com.jalvelio.agentservice.logging;

import com.jalvelio.agentframework.rez.Files;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GetLastError {
	private final int lastError;


	public GetLastError(int lastError) {
		this.lastError = lastError;
	}



	private Map<String,Collection<String>> getSummary() throws Exception {
		long newest = 0;
		int newestidx = 0;
		File logDir = Files.getFile(Files.LOG_DIR);
		File[] files = logDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				String lowerName = name.toLowerCase();
				return (lowerName.endsWith(".log") || lowerName.endsWith(".rlog"));
			}
		});

		if (files == null || files.length == 0) {
			return null;
		}

		// The strict comparison keeps the first of equally new files.
		for (int i=0; i<files.length; i++) {
			if (files[i].lastModified() > newest) {
				newestidx = i;
				newest = files[i].lastModified();
			}
		}

		// If the newest modification time is later than now, this throws instead of returning a
		// summary.
		if (newest > (new Date().getTime())) {
			throw new Exception("Time skew detected in log directory (some logs are newer than current date)");
		}

		return new GetLogfileSummary(Files.getFile(Files.LOG_DIR), files[newestidx].getName()).execute();
	}


	public Map<String,Object> execute() throws Exception {
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("code", Integer.valueOf(lastError));
		if (lastError != 0) {
			Map<String,Collection<String>> summary = getSummary();
			if (summary != null) {
				result.put("summary", summary);
			}
		}
		return result;
	}
}
