package com.jalvelio.agentframework.rpc;

import com.jalvelio.util.net.SocketAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry to the XML-RPC clients. The local service serves at http://localhost:&lt;port&gt;/xmlrpc, the port being
 * the one of the default local address.
 */
public final class RpcFacade {
	/** Port of the local XML-RPC server when no default address is set. */
	public static final int DEFAULT_LOCAL_RPC_PORT = 9092;

	private static volatile SocketAddress defaultLocalAddress;
	private static volatile SocketAddress defaultCoreServicesAddress;
	private static final Map<Class<?>, Object> clients = new ConcurrentHashMap<Class<?>, Object>();

	private final int port;

	private RpcFacade(int port) {
		this.port = port;
	}

	/** Sets the address of the local service; clients made before are dropped. */
	public static void setDefaultLocalAddress(SocketAddress address) {
		defaultLocalAddress = address;
		clients.clear();
	}

	/** Sets the address of the core services, null for the default local address. */
	public static void setDefaultCoreServicesAddress(SocketAddress address) {
		defaultCoreServicesAddress = address;
		clients.clear();
	}

	public static int getDefaultLocalRpcPort() {
		SocketAddress a = defaultCoreServicesAddress != null ? defaultCoreServicesAddress : defaultLocalAddress;
		return a != null ? a.getPort() : DEFAULT_LOCAL_RPC_PORT;
	}

	/** @return the facade of the server on the given port */
	public static RpcFacade getInstance(int port) {
		return new RpcFacade(port);
	}

	/** @return the facade of the local service at the default local address */
	public static RpcFacade getLocalInstance() throws RpcException, IOException {
		if (defaultLocalAddress == null && defaultCoreServicesAddress == null) {
			throw new RpcException("No default local RPC address set");
		}
		return new RpcFacade(getDefaultLocalRpcPort());
	}

	public static RpcFacade getLocalInstance(int port) {
		return new RpcFacade(port);
	}

	/**
	 * @param loopback true to call the loopback address, false the local host's network address
	 * @return a client factory of the local server on the given port
	 */
	public static RpcClientFactory getLocalClientInstance(int port, String username, String password,
			boolean loopback) throws RpcException, IOException {
		InetAddress host = loopback ? InetAddress.getLoopbackAddress() : InetAddress.getLocalHost();
		return new RpcFacade(port).getClientFactory(host, username, password);
	}

	/**
	 * @return a monitored client of the interface's default handler on the local service
	 */
	public static <T> T client(Class<T> rpcInterface) throws RpcException, IOException {
		Object c = clients.get(rpcInterface);
		if (c == null) {
			c = RpcUtils.getMonitoredRpcClient(rpcInterface, getLocalInstance().getLocalClientFactory()
					.getInstance(rpcInterface, null));
			clients.put(rpcInterface, c);
		}
		return rpcInterface.cast(c);
	}

	/** @return the client factory of this port on the loopback address, where the service listens */
	public RpcClientFactory getLocalClientFactory() throws RpcException {
		return getClientFactory(InetAddress.getLoopbackAddress(), null, null);
	}

	/** @return the client factory of this port on host, authenticating with username and password */
	public RpcClientFactory getClientFactory(InetAddress host, String username, String password) throws RpcException {
		try {
			URL url = new URL("http", host.getHostAddress().contains(":") ? "[" + host.getHostAddress() + "]"
					: host.getHostAddress(), port, "/xmlrpc");
			return new RpcClientFactory(url, username, password);
		} catch (MalformedURLException e) {
			throw new RpcException("Bad XML-RPC address " + host + ":" + port, e);
		}
	}
}
