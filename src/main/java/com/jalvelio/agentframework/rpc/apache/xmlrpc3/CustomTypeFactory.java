/*
 * Serialized Java objects sent as XML-RPC extensions are decoded here, with classes looked up
 * first in the current thread's context class loader and then in ObjectInputStream's default
 * resolution. Every other element goes to the Apache type factory unchanged. The XML-RPC clients
 * and servers install this factory on their client or server.
 */
package com.jalvelio.agentframework.rpc.apache.xmlrpc3;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.apache.ws.commons.util.NamespaceContextImpl;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcController;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.parser.ByteArrayParser;
import org.apache.xmlrpc.parser.TypeParser;
import org.apache.xmlrpc.serializer.SerializableSerializer;
import org.apache.xmlrpc.serializer.XmlRpcWriter;

/**
 * The type factory of the agent's XML-RPC clients and servers: the Apache types with extensions, where
 * serialized Java objects are read with the thread's context class loader, so plug-in classes travel too.
 */
public class CustomTypeFactory extends TypeFactoryImpl {

	public CustomTypeFactory(XmlRpcController controller) {
		super(controller);
	}

	@Override
	public TypeParser getParser(XmlRpcStreamConfig config, NamespaceContextImpl context, String uri,
			String localName) {
		// Only an element with the serializable tag in the extensions namespace, read under a
		// config with extensions enabled, gets the custom parser.
		if (config.isEnabledForExtensions() && XmlRpcWriter.EXTENSIONS_URI.equals(uri)
				&& SerializableSerializer.SERIALIZABLE_TAG.equals(localName)) {
			return new SerializableParser();
		}
		return super.getParser(config, context, uri, localName);
	}

	private static final class SerializableParser extends ByteArrayParser {
		@Override
		public Object getResult() throws XmlRpcException {
			// The parent parser gathers the element's content as bytes, which hold a Java
			// serialization stream.
			byte[] bytes = (byte[]) super.getResult();
			try (ObjectInputStream in = new ContextObjectInputStream(new ByteArrayInputStream(bytes))) {
				return in.readObject();
			} catch (IOException | ClassNotFoundException e) {
				// A class neither loader finds, or a broken stream, becomes an XmlRpcException, so
				// the call fails with an XML-RPC error.
				throw new XmlRpcException("Failed to read serialized object: " + e.getMessage(), e);
			}
		}
	}

	private static final class ContextObjectInputStream extends ObjectInputStream {
		ContextObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl != null) {
				try {
					// The false argument loads the class without running its static initializers;
					// a null context loader or a miss falls through to the default lookup.
					return Class.forName(desc.getName(), false, cl);
				} catch (ClassNotFoundException e) {
					// fall back to the default resolution
				}
			}
			return super.resolveClass(desc);
		}
	}
}
