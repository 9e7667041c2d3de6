package com.jalvelio.agentservice.healthcheck;

import com.jalvelio.agentframework.xmlrpc.RpcImplemented;

import java.util.Map;

@RpcImplemented(handler = "health")
public interface HealthCheckXmlRpc
{
	/**
	 * Starts health check. Executes health check for those tests whose key is present in the parameters
	 * 
	 * @param requestParams - parameters for health check. Accepts keys MEMORY, DATA, DISK, SPEED and RIGHTS
	 * @return id for this task
	 */
	public String startHealthCheckTask(Map<String, Object> requestParams);

	/**
	 * Starts a task that loads the last saved health check result and returns the id the task
	 * processor gives it.
	 */
	public String startRetrieveHealthCheckResultTask();

	/**
	 * Checks if the result of a health check exist
	 * 
	 * @return True if a result exist, otherwise False
	 */
	public boolean lastHealthCheckPresent();
}
