package com.jalvelio.agentframework.rpc.apache.xmlrpc3;

import java.lang.reflect.Method;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.ReflectiveXmlRpcHandler;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory.RequestProcessorFactory;

/**
 * A handler mapping that serves the methods of an interface ("handler.method") on objects given per handler, instead
 * of on classes the mapping instantiates.
 */
public class AdvancedHandlerMapping extends PropertyHandlerMapping {

	private RequestProcessorFactory pending;

	/**
	 * Serves the public methods of rpcInterface (and its super interfaces) under the given handler name.
	 * 
	 * @param processors gives the object that runs a request
	 */
	public synchronized void addHandler(String handlerName, Class<?> rpcInterface, RequestProcessorFactory processors)
			throws XmlRpcException {
		pending = processors;
		try {
			registerPublicMethods(handlerName, rpcInterface);
		} finally {
			pending = null;
		}
	}

	/**
	 * A method is served when it takes only types the converters carry (the default methods that an interface inherits
	 * from java.util.Map, for example, take functions and are not served).
	 */
	@Override
	protected boolean isHandlerMethod(Method method) {
		if (!super.isHandlerMethod(method)) {
			return false;
		}
		try {
			for (Class<?> type : method.getParameterTypes()) {
				getTypeConverterFactory().getTypeConverter(type);
			}
			return true;
		} catch (IllegalStateException e) {
			return false;
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected XmlRpcHandler newXmlRpcHandler(Class pClass, Method[] pMethods) throws XmlRpcException {
		if (pending == null) {
			return super.newXmlRpcHandler(pClass, pMethods);
		}
		return new ReflectiveXmlRpcHandler(this, getTypeConverterFactory(), pClass, pending, pMethods);
	}
}
