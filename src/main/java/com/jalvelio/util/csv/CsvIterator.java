package com.jalvelio.util.csv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The values of a comma separated list, trimmed, without empty ones. */
public class CsvIterator implements Iterable<String> {

	private final List<String> values = new ArrayList<String>();

	public CsvIterator(String csv) {
		if (csv != null) {
			for (String v : csv.split(",")) {
				if (!v.trim().isEmpty()) {
					values.add(v.trim());
				}
			}
		}
	}

	@Override
	public Iterator<String> iterator() {
		return values.iterator();
	}
}
