package com.jalvelio.util.invoke.itql;

import java.util.Iterator;

/** An iterator over a resource that must be closed after use. */
public interface CloseIterator<T> extends Iterator<T>, AutoCloseable {

	@Override
	void close();
}
