/*
 * Immutable set of flags saying which health check tests to run, one flag per test. buildRequest
 * sets each flag from whether its key is present in a parameter map, so the mapped values
 * themselves are ignored.
 */
package com.jalvelio.agentservice.healthcheck;

import java.util.Map;

public class HealthCheckRequest
{
	private final boolean memoryRequested;
	private final boolean dataRequested;
	private final boolean diskRequested;
	private final boolean speedRequested;
	private final boolean rightsRequested;

	public HealthCheckRequest(boolean memoryRequested, boolean dataRequested, boolean diskRequested, boolean speedRequested, boolean rightsRequested)
	{
		this.memoryRequested = memoryRequested;
		this.dataRequested = dataRequested;
		this.diskRequested = diskRequested;
		this.speedRequested = speedRequested;
		this.rightsRequested = rightsRequested;
	}

	public boolean isMemoryRequested()
	{
		return memoryRequested;
	}

	public boolean isDataRequested()
	{
		return dataRequested;
	}

	public boolean isDiskRequested()
	{
		return diskRequested;
	}

	public boolean isSpeedRequested()
	{
		return speedRequested;
	}

	public boolean isRightsRequested()
	{
		return rightsRequested;
	}

	public static HealthCheckRequest buildRequest(Map<String, Object> requestParams)
	{
		// Flags depend on key presence only: a map holding MEMORY mapped to false still sets
		// memoryRequested to true. An empty map gives false for every flag, and a null map throws
		// NullPointerException here.
		boolean memoryRequested = requestParams.containsKey("MEMORY");
		boolean dataRequested = requestParams.containsKey("DATA");
		boolean diskRequested = requestParams.containsKey("DISK");
		boolean speedRequested = requestParams.containsKey("SPEED");
		boolean rightsRequested = requestParams.containsKey("RIGHTS");
		return new HealthCheckRequest(memoryRequested, dataRequested, diskRequested, speedRequested, rightsRequested);
	}
}
