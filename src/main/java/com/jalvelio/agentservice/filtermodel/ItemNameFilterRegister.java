package com.jalvelio.agentservice.filtermodel;

import com.jalvelio.selection.ItemNameFilter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The named file filters (the filters file), as filters of the selection model.
 */
public class ItemNameFilterRegister {

	private final Map<String, List<ItemNameFilter>> filters = new TreeMap<String, List<ItemNameFilter>>();

	void add(String name, List<ItemNameFilter> filter) {
		filters.put(name, filter);
	}

	public Iterable<String> getFilterNames() {
		return filters.keySet();
	}

	/**
	 * The filters of a name; empty if there is no filter of that name.
	 */
	public Iterable<ItemNameFilter> getFilter(String name) {
		List<ItemNameFilter> result = filters.get(name);
		return result == null ? Collections.<ItemNameFilter>emptyList() : result;
	}
}
