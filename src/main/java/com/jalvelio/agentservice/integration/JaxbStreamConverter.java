/*
 * Writes an Iterator of objects as one XML document. The constructor reads the root element name
 * from containerClass's @XmlRootElement and the namespace from its package's @XmlSchema. If either
 * annotation is missing, construction fails rather than the first write. writeInternal opens that
 * root element in that namespace, marshals each object into it as a child fragment, then ends the
 * document.
 */
package com.jalvelio.agentservice.integration;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * This implementation of {@link ObjectStreamConverter} knows how to generate an XML message
 * from an Iterator of XmlRootElement-annotated object instances.
 */

@SuppressWarnings("unchecked")
public class JaxbStreamConverter<T> implements ObjectStreamConverter<T> {
	private final Class	containerClass;
	private final String	namespace;
	private final String	objectName;

	public JaxbStreamConverter(Class containerClass) {
		this.containerClass = containerClass;
		XmlRootElement rootElement = (XmlRootElement)containerClass.getAnnotation(XmlRootElement.class);
		if (rootElement == null) {
			throw new IllegalArgumentException("containerClass must be annotated with XmlRootElement");
		}
		this.objectName = rootElement.name();
		Package aPackage = containerClass.getPackage();
		XmlSchema schema = aPackage.getAnnotation(XmlSchema.class);
		if (schema == null) {
			throw new IllegalArgumentException("containerClass must be in package annotated by XmlSchema annotation");
		}
		this.namespace = schema.namespace();
	}




	/**
	 * @param objects the iterator over containerClass-annotated object instances that should be marshalled
	 * @param outputStream
	 * @throws Exception
	 */
	public void writeInternal(Iterator<T> objects, OutputStream outputStream) throws Exception {
		// A new JAXBContext is built from containerClass on each call, so each marshalled object
		// must be a type that this context knows.
		JAXBContext context = JAXBContext.newInstance(containerClass);
		Marshaller marshaller = context.createMarshaller();
		// Fragment mode stops each marshal call from writing its own XML declaration and document
		// events, so the objects nest under the single root written below.
		marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);

		XMLOutputFactory outputFactory = XMLOutputFactory.newFactory();
		XMLStreamWriter	writer = outputFactory.createXMLStreamWriter(new BufferedOutputStream(outputStream, 65536), "UTF-8");
		writer.setDefaultNamespace(namespace);
		writer.writeStartDocument();
		writer.writeStartElement(this.namespace, this.objectName);
		// Binds the empty prefix to the namespace on the root, so children in that namespace need
		// no prefix.
		writer.writeNamespace("", this.namespace);

		while(objects.hasNext()) {
			T object = objects.next();
			marshaller.marshal(object, writer);
		}

		// writeEndDocument also closes the still-open root element before the writer is closed.
		writer.writeEndDocument();
		writer.close();
	}

}
