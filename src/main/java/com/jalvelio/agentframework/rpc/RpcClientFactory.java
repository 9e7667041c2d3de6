package com.jalvelio.agentframework.rpc;

import com.jalvelio.agentframework.rpc.apache.xmlrpc3.AdvancedConverterFactory;
import com.jalvelio.agentframework.rpc.apache.xmlrpc3.CustomTypeFactory;

import java.net.URL;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.util.ClientFactory;

/**
 * Makes XML-RPC client proxies of RPC interfaces for one server URL. The calls go to "handler.method", the handler
 * name being the one the server registered (see {@link XmlRpcUtils#getHandlerName(Class)}).
 */
public class RpcClientFactory {
	private static final int CONNECTION_TIMEOUT_MS = 10000;

	private final ClientFactory factory;

	/**
	 * @param username basic authentication user, null for none
	 */
	public RpcClientFactory(URL serverUrl, String username, String password) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(serverUrl);
		config.setEnabledForExtensions(true);
		config.setEnabledForExceptions(true);
		config.setContentLengthOptional(true);
		config.setEncoding("UTF-8");
		config.setConnectionTimeout(CONNECTION_TIMEOUT_MS);
		if (username != null) {
			config.setBasicUserName(username);
			config.setBasicPassword(password);
		}
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		client.setTypeFactory(new CustomTypeFactory(client));
		factory = new ClientFactory(client, AdvancedConverterFactory.getInstance());
	}

	/**
	 * @param handlerName the server's handler name, null for the interface's default
	 * @return a proxy of rpcInterface that calls the server
	 */
	public <T> T getInstance(Class<T> rpcInterface, String handlerName) {
		String name = handlerName != null ? handlerName : XmlRpcUtils.getHandlerName(rpcInterface);
		return rpcInterface.cast(factory.newInstance(rpcInterface.getClassLoader(), rpcInterface, name));
	}

	/** @return a proxy calling the interface's default handler */
	public <T> T getInstance(Class<T> rpcInterface) {
		return getInstance(rpcInterface, null);
	}
}
