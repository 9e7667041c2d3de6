/*
 * Holds the one FreeSpaceMonitor of the service, created when the class loads. Callers share it
 * through getMonitor; the private constructor prevents instances.
 */
package com.jalvelio.agentservice.freespacemonitor;

/** The service's {@link FreeSpaceMonitor}. */
public final class FreeSpaceMonitorFeature {

	private static final FreeSpaceMonitor MONITOR = new FreeSpaceMonitor();

	private FreeSpaceMonitorFeature() {
	}

	public static FreeSpaceMonitor getMonitor() {
		return MONITOR;
	}
}
