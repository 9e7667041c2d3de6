package com.jalvelio.agentframework.rpc.apache.xmlrpc3;

import com.jalvelio.agentframework.rpc.RpcException;
import com.jalvelio.agentframework.rpc.XmlRpcUtils;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcNotAuthorizedException;
import org.apache.xmlrpc.server.AbstractReflectiveHandlerMapping.AuthenticationHandler;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory.RequestProcessorFactory;

/**
 * Registers RPC interfaces with an {@link AdvancedHandlerMapping}. The handler name defaults to
 * {@link XmlRpcUtils#getHandlerName(Class)}, which the clients of {@link com.jalvelio.agentframework.rpc.RpcFacade}
 * use too.
 */
public class XmlRpcHandlerRegistry {
	private final AdvancedHandlerMapping mapping;

	public XmlRpcHandlerRegistry(AdvancedHandlerMapping mapping) {
		this.mapping = mapping;
	}

	/**
	 * Registers under the interface's default handler name.
	 * 
	 * @see #register(Class, Class, String, Object, AuthenticationHandler)
	 */
	public <T> void register(Class<T> rpcInterface, Class<? extends T> implementation, T instance,
			AuthenticationHandler auth) throws RpcException {
		register(rpcInterface, implementation, null, instance, auth);
	}

	/**
	 * Serves the methods of rpcInterface.
	 * 
	 * @param handlerName the handler name, null for the interface's default
	 * @param instance the object that runs the calls; null for a new implementation instance per request
	 * @param auth checks the requests of this handler in addition to the mapping's handler; may be null
	 */
	public <T> void register(Class<T> rpcInterface, final Class<? extends T> implementation, String handlerName,
			final T instance, final AuthenticationHandler auth) throws RpcException {
		String name = handlerName != null ? handlerName : XmlRpcUtils.getHandlerName(rpcInterface);
		RequestProcessorFactory processors = new RequestProcessorFactory() {
			@Override
			public Object getRequestProcessor(XmlRpcRequest request) throws XmlRpcException {
				if (auth != null && !auth.isAuthorized(request)) {
					throw new XmlRpcNotAuthorizedException("Not authorized");
				}
				if (instance != null) {
					return instance;
				}
				try {
					return implementation.getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new XmlRpcException("Cannot create " + implementation.getName(), e);
				}
			}
		};
		try {
			mapping.addHandler(name, rpcInterface, processors);
			XmlRpcUtils.getLogger().debug("Registered XML-RPC handler " + name + " for " + rpcInterface.getName());
		} catch (XmlRpcException e) {
			throw new RpcException("Cannot register XML-RPC handler " + name, e);
		}
	}
}
