package com.jalvelio.agentservice.integration;

import java.io.OutputStream;
import java.util.Iterator;

/**
 * This interface defines the operations required to convert streams
 * to XML or JSON documents.
 * Implementing classes handle conversion of a stream of objects of a
 * particular type to an output stream.
 */

public interface ObjectStreamConverter<T> {
	/**
	 * @param objects an iterator over a set of instances of an object type
	 * @param outputStream the destination
	 * @throws java.lang.Exception if anything goes wrong
	 */
	public void	writeInternal(Iterator<T> objects, OutputStream outputStream) throws Exception;
}
