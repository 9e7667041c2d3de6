package com.jalvelio.agentframework.rpc;

import com.jalvelio.agentframework.xmlrpc.RpcImplemented;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

/**
 * Helpers shared by the XML-RPC clients and servers.
 */
public final class XmlRpcUtils {
	/** The 'xml-rpc' logger whose level follows the debug logging setting. */
	public static final String LOGGER_NAME = "xml-rpc";

	private XmlRpcUtils() {
	}

	/**
	 * Sets up the 'xml-rpc' logger, so the log level settings find it.
	 */
	public static void init() {
		Logger.getLogger(LOGGER_NAME).debug("XML-RPC initialised");
	}

	public static Logger getLogger() {
		return Logger.getLogger(LOGGER_NAME);
	}

	/**
	 * @return the form in which a remote management password is stored (SHA-256, hex)
	 */
	public static String getPasswordHash(String password) {
		return DigestUtils.sha256Hex(password);
	}

	/**
	 * @return the handler name of an RPC interface: its {@link RpcImplemented} handler or its class name
	 */
	public static String getHandlerName(Class<?> rpcInterface) {
		RpcImplemented impl = rpcInterface.getAnnotation(RpcImplemented.class);
		return impl != null ? impl.handler() : rpcInterface.getName();
	}
}
