package com.jalvelio.agentservice.backup.patching.delta;

import java.util.NoSuchElementException;

/** The blocks of a file that has no previous version: none. */
class EmptyDeltaBlockSource<T> implements DeltaBlockSource<T> {

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public T next() {
		throw new NoSuchElementException();
	}
}
