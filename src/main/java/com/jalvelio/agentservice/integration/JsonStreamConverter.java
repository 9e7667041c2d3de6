/*
 * Writes an Iterator of objects as one JSON document shaped {objectName: {fieldName: [obj, obj,
 * ...]}}. objectName comes from containerClass's @XmlRootElement and fieldName from its single
 * @XmlElement field. The constructor checks both and fails fast. writeInternal streams the wrapper
 * by hand and hands each element to an ObjectMapper that reads JAXB annotations.
 */
package com.jalvelio.agentservice.integration;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This implementation of {@link ObjectStreamConverter} knows how to generate a message containing a JSON document
 * consisting of an Iterator of XmlRootElement-annotated object instances.
 */

@SuppressWarnings("unchecked")
public class JsonStreamConverter<T> implements ObjectStreamConverter<T> {
	private final String	objectName;
	private final String	fieldName;

	public JsonStreamConverter(Class containerClass) {
		XmlRootElement rootElement = (XmlRootElement) containerClass.getAnnotation(XmlRootElement.class);
		if (rootElement == null) {
			throw new IllegalArgumentException("containerClass must be annotated with XmlRootElement");
		}
		this.objectName = rootElement.name();
		// Only fields declared directly on containerClass are searched; inherited fields are not.
		Field[] fields = containerClass.getDeclaredFields();
		if (fields == null) {
			throw new IllegalArgumentException("containerClass must have at least one field");
		}
		List<XmlElement> xmlElements = new ArrayList<>(1);
		for (Field field : fields) {
			XmlElement xmlElement = field.getAnnotation(XmlElement.class);
			if (xmlElement != null) {
				xmlElements.add(xmlElement);
			}
		}
		// Exactly one @XmlElement field is allowed, because its name becomes the single array key;
		// zero, or two or more, both throw.
		if (xmlElements.size() != 1) {
			throw new IllegalArgumentException("one field must be annotated with XmlElement");
		}
		this.fieldName = xmlElements.get(0).name();
	}

	/**
	 * @param objects the iterator over instances of containerClass that should be converted to a JSON document
	 * @throws java.io.IOException
	 */
	public void writeInternal(Iterator<T> objects, OutputStream outputStream) throws IOException {
		JsonFactory jsonFactory = new JsonFactory();
		// Passing the factory to the ObjectMapper makes the mapper its codec, which is what lets
		// generator.writeObject below serialize each element.
		ObjectMapper objectMapper = new ObjectMapper(jsonFactory);
		// Makes the mapper honour @XmlElement and related JAXB annotations on each element.
		objectMapper.setAnnotationIntrospector(new JaxbAnnotationIntrospector(objectMapper.getTypeFactory()));
		JsonGenerator generator = jsonFactory.createGenerator(
				new BufferedOutputStream(outputStream, 65536), 
				JsonEncoding.UTF8);

		// An empty iterator still yields the full wrapper with an empty array.
		generator.writeStartObject();
		generator.writeObjectFieldStart(objectName);
		generator.writeFieldName(fieldName);
		generator.writeStartArray();
		while (objects.hasNext()) {
			T object = objects.next();
			generator.writeObject(object);
		}
		generator.writeEndArray();
		// Only the inner object is ended here; with Jackson's default auto-close, close() ends the
		// outer object, flushes the buffer and closes the output stream.
		generator.writeEndObject();
		generator.close();
	}
}
