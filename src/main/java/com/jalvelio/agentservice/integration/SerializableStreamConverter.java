package com.jalvelio.agentservice.integration;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Iterator;

/**
 * This implementation of ObjectStreamConverter knows how to generate a serialized
 * object stream from an Iterator of Serializable objects of type T.
 */

public class SerializableStreamConverter<T extends Serializable> implements ObjectStreamConverter<T> {
	public SerializableStreamConverter() {
	}


	/**
	 * An iterator over objects of a type that extends java.io.Serializable will be converted
	 * to a sequence of objects encoded as an ObjectOutputStream, terminated by a null object.
	 * @param objects
	 * @param outputStream
	 * @throws java.io.IOException
	 */
	public void writeInternal(Iterator<T> objects, OutputStream outputStream) throws IOException {
		// The stream header is written as soon as this is constructed, so an empty iterator still
		// yields a header followed by the null terminator.
		ObjectOutputStream	oos = new ObjectOutputStream(new BufferedOutputStream(outputStream, 65536));
		while(objects.hasNext()) {
			T value = objects.next();
			oos.writeObject(value);
		}
		// The trailing null lets a reader loop on readObject until it gets null, without relying
		// on end-of-stream.
		oos.writeObject(null);
		// Closing flushes the buffer and also closes the caller's stream.
		oos.close();
	}
}
