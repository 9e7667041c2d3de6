/*
 * Converts HTTP bodies of the Java-serialisation media type to and from Serializable objects.
 * Reading wraps the body in an ObjectInputStream, applies FILTER so only the listed packages and
 * classes can be deserialised (the closing "!*" rejects every other class), and casts the single
 * object read to the requested type. Writing serialises the object straight onto the response
 * body.
 */
package com.jalvelio.agentservice.integration;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;

/**
 * Reads and writes Java serialised objects ("application/x-java-serialized-object", the ".ser" format of the REST
 * API).
 */
public class SerializingHttpMessageConverter extends AbstractHttpMessageConverter<Serializable> {

	public static final MediaType MEDIA_TYPE = new MediaType("application", "x-java-serialized-object");

	/** The classes that the REST API's serialised objects and task data streams are made of; others are refused. */
	public static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;"
			+ "com.jalvelio.agentframework.tasks.dto.*;com.jalvelio.agentframework.web.dto.*;"
			+ "com.jalvelio.agentframework.restore.RestoreSetEntry;com.jalvelio.agentservice.upgrade.model.*;!*");

	public SerializingHttpMessageConverter() {
		// Registers MEDIA_TYPE as the only media type, so this converter is chosen only for
		// requests and responses of that type.
		super(MEDIA_TYPE);
	}

	@Override
	protected boolean supports(Class<?> clazz) {
		// Accepts any Serializable type, which leaves the narrowing to FILTER and to the cast in
		// readInternal.
		return Serializable.class.isAssignableFrom(clazz);
	}

	@Override
	protected Serializable readInternal(Class<? extends Serializable> clazz, HttpInputMessage inputMessage)
			throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(inputMessage.getBody())) {
			// The filter has to be set before the first readObject; a class that FILTER rejects
			// then makes readObject throw an InvalidClassException, an IOException that this
			// method passes on without wrapping.
			in.setObjectInputFilter(FILTER);
			// A body whose object is of another type fails the cast and, like an unknown class, is
			// reported as a not-readable message rather than as a raw exception.
			return clazz.cast(in.readObject());
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new HttpMessageNotReadableException("Not a serialised " + clazz.getName(), e, inputMessage);
		}
	}

	@Override
	protected void writeInternal(Serializable object, HttpOutputMessage outputMessage) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(outputMessage.getBody());
		out.writeObject(object);
		// Flushes the block data buffered by ObjectOutputStream so the whole object reaches the
		// body.
		out.flush();
	}
}
