/*
 * Names the results file that both health check tasks look for under the install directory.
 */
package com.jalvelio.agentservice.healthcheck;

public class HealthCheckConstants
{
	public static final String healthCheckResultFile = "healthcheckresults.xml";
}
