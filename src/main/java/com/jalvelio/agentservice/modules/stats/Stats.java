/*
 * Remote-callable view of the latest measurements, bound to the "stats" RPC handler.
 */
package com.jalvelio.agentservice.modules.stats;

import com.jalvelio.agentframework.xmlrpc.RpcImplemented;

import java.util.Map;

@RpcImplemented(handler = "stats")
public interface Stats {
	Map<String, String> getLastMeasurements();
}
