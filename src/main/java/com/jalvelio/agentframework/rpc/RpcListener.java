package com.jalvelio.agentframework.rpc;

/**
 * Told when calls through monitored RPC clients ({@link RpcUtils#getMonitoredRpcClient(Class, Object)}) start
 * failing or work again.
 */
public interface RpcListener {

	/**
	 * @param connected false after a call failed to reach the server, true after a call succeeded again
	 * @param cause the failure, null when connected
	 */
	void rpcStatusChanged(boolean connected, Throwable cause);
}
