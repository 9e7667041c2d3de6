package com.jalvelio.util.invoke.constructs;

import java.util.ArrayList;
import java.util.List;

/** An operation that collects every value it is given. */
public class CollectOperation<T> implements Operation<T> {

	private final List<T> items = new ArrayList<T>();

	@Override
	public void perform(T input) {
		items.add(input);
	}

	public Iterable<T> getItems() {
		return items;
	}
}
