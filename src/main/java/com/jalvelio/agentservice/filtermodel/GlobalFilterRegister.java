package com.jalvelio.agentservice.filtermodel;

import com.google.common.base.Optional;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Global exclusions that hold below every folder: file name patterns, folder names and an exclusion date
 * (files modified before it).
 */
public class GlobalFilterRegister {

	private static final Logger log = Logger.getLogger(GlobalFilterRegister.class);

	private final boolean caseSensitive;
	protected final List<String> filePatterns = new ArrayList<String>();
	protected final List<String> folderNames = new ArrayList<String>();
	protected Optional<Date> exclusionDate = Optional.absent();

	protected GlobalFilterRegister(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public List<String> getFilePatterns() {
		return filePatterns;
	}

	public List<String> getFolderNames() {
		return folderNames;
	}

	public Optional<Date> getExclusionDate() {
		return exclusionDate;
	}

	/**
	 * Reads a lock-down properties file: the file patterns of {@code patternKey} (',' or ';' separated) and the
	 * date of {@code excludedate} (yyyy-MM-dd).
	 */
	public void loadLockDown(File file, String patternKey) {
		if (file == null || !file.exists()) {
			return;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException e) {
			log.error("Could not read " + file, e);
			return;
		}
		for (String pattern : p.getProperty(patternKey, "").split("[,;]")) {
			if (!pattern.trim().isEmpty()) {
				filePatterns.add(pattern.trim());
			}
		}
		String date = p.getProperty("excludedate");
		if (date != null && !date.trim().isEmpty()) {
			try {
				exclusionDate = Optional.of(new SimpleDateFormat("yyyy-MM-dd").parse(date.trim()));
			} catch (ParseException e) {
				log.warn("Invalid exclusion date in " + file + ": " + date);
			}
		}
	}
}
