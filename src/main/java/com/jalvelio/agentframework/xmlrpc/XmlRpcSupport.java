package com.jalvelio.agentframework.xmlrpc;

/**
 * Plug-in interface support: a plug-in registers its objects with the local XML-RPC server.
 */
public abstract class XmlRpcSupport {

	/**
	 * Handle given to {@link XmlRpcSupport#registerRpcInterfaces(Register)}.
	 */
	public interface Register {

		/** Serves the methods of pInterface on implementingObject under the handler name locaPrefix. */
		<T> void localRpcObject(Class<T> pInterface, T implementingObject, String locaPrefix);

		/** Serves the methods of pInterface on a new implementingClass instance per request. */
		<T> void localRpcClass(Class<T> pInterface, Class<? extends T> implementingClass, String locaPrefix);
	}

	public abstract void registerRpcInterfaces(Register register);
}
