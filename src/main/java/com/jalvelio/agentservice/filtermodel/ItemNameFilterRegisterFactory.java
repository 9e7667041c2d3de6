/*
 * Builds a register that maps each valid filter name in a properties file to a single wildcard
 * filter. A null, missing or unreadable file still yields a register, possibly an empty one.
 */
package com.jalvelio.agentservice.filtermodel;

import com.jalvelio.agentframework.selection.filters.Filter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Reads the filters file (filter name = ';'-separated wildcard patterns) into an {@link ItemNameFilterRegister}.
 */
public class ItemNameFilterRegisterFactory {

	private static final Logger log = Logger.getLogger(ItemNameFilterRegisterFactory.class);

	public ItemNameFilterRegister createRegistry(File filtersFile) {
		ItemNameFilterRegister register = new ItemNameFilterRegister();
		Properties filters = new Properties();
		if (filtersFile != null && filtersFile.exists()) {
			try (InputStream in = new FileInputStream(filtersFile)) {
				filters.load(in);
			} catch (IOException e) {
				// Reading failures are only logged, and the loop then uses whatever the properties
				// hold.
				log.error("Could not read the filters from " + filtersFile, e);
			}
		}
		for (String name : filters.stringPropertyNames()) {
			// Whitespace is stripped before validation, and names whose spec is invalid are left
			// out without a log entry.
			String spec = Filter.removeWhiteSpace(filters.getProperty(name));
			if (Filter.isValidFilterSpec(spec)) {
				// The patterns are split on ';' and match with the operating system's case
				// sensitivity.
				register.add(name, Collections.singletonList(
						new ItemNameFilter(new WildcardPattern(spec.split(";"), OperatingSystem.isCaseSensitive()))));
			}
		}
		return register;
	}
}
