/*
 * Wraps an RPC client interface in a proxy that forwards each call to the real client, records
 * whether the call reached the server, and tells the listeners only when that state flips. All
 * proxies share one static state, so a call through any monitored client changes the state
 * reported for all of them.
 */
package com.jalvelio.agentframework.rpc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

/**
 * Monitors RPC clients: tells the {@link RpcListener}s when calls stop reaching the server and when they reach it
 * again.
 */
public final class RpcUtils {
	private static final Logger log = XmlRpcUtils.getLogger();
	private static final List<RpcListener> listeners = new CopyOnWriteArrayList<RpcListener>();
	/**
	 * Null until the first call completes, so the first result is always reported.
	 */
	private static Boolean connected;

	private RpcUtils() {
	}

	public static void addRpcListener(RpcListener listener) {
		listeners.add(listener);
	}

	public static void removeRpcListener(RpcListener listener) {
		listeners.remove(listener);
	}

	/**
	 * @return a proxy of rpcInterface that calls client and reports its connection state
	 */
	public static <T> T getMonitoredRpcClient(Class<T> rpcInterface, final T client) {
		return rpcInterface.cast(Proxy.newProxyInstance(rpcInterface.getClassLoader(), new Class<?>[] { rpcInterface },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						try {
							Object result = method.invoke(client, args);
							setConnected(true, null);
							return result;
						} catch (InvocationTargetException e) {
							Throwable cause = e.getCause();
							// A server-side fault still shows the server was reached, so only an
							// XmlRpcException linked to an IOException counts as lost contact.
							if (isConnectionFailure(cause)) {
								log.warn("RPC call " + method.getName() + " failed: " + cause.getCause());
								setConnected(false, cause);
							} else {
								setConnected(true, null);
							}
							throw cause;
						}
					}
				}));
	}

	private static boolean isConnectionFailure(Throwable t) {
		// A checked exception leaving an interface method that does not declare it arrives wrapped
		// in UndeclaredThrowableException, so it is unwrapped once.
		Throwable x = t instanceof UndeclaredThrowableException ? t.getCause() : t;
		return x instanceof XmlRpcException && ((XmlRpcException) x).linkedException instanceof java.io.IOException;
	}

	private static void setConnected(boolean now, Throwable cause) {
		// The check and update run under the lock so that each change fires once across threads;
		// listeners run after it is released.
		synchronized (listeners) {
			if (connected != null && connected == now) {
				return;
			}
			connected = now;
		}
		for (RpcListener l : listeners) {
			l.rpcStatusChanged(now, cause);
		}
	}
}
