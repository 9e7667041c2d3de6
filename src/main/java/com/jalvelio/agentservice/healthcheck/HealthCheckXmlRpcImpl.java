/*
 * Implements the health RPC interface by turning each call into a task handed to the shared
 * TaskProcessor and returning the id that executeTask gives back. Starting a check builds its
 * request from the parameter map. Retrieving results queues a task that reads the results file
 * from the install directory. lastHealthCheckPresent only tests that the file exists and does not
 * parse it, so a file that is present but unreadable still reports true.
 */
package com.jalvelio.agentservice.healthcheck;

import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.tasks.TaskProcessor;
import com.jalvelio.disk.StorageSystemLoader;

import java.io.File;
import java.util.Map;

import org.apache.log4j.Logger;

public class HealthCheckXmlRpcImpl implements HealthCheckXmlRpc
{
	private static final Logger log = Logger.getLogger(HealthCheckXmlRpcImpl.class);

	private final TaskProcessor taskProcessor;

	public HealthCheckXmlRpcImpl(TaskProcessor taskProcessor)
	{
		this.taskProcessor = taskProcessor;
	}

	@Override
	public String startHealthCheckTask(Map<String, Object> requestParams)
	{
		log.info("Starting health check");

		try
		{
			UserSettings settings = BackupCoreFactory.getUserSettingsManager().getUserSettings();
			StorageSystemLoader storageSystemLoader = new StorageSystemLoader();
			HealthCheckRequest healthCheckRequest = HealthCheckRequest.buildRequest(requestParams);

			HealthCheckTask healthCheckTask = new HealthCheckTask(settings, storageSystemLoader, healthCheckRequest);
			return taskProcessor.executeTask(healthCheckTask);
		}
		catch (Exception e)
		{
			// Any failure while loading settings or building the task is logged and returned as an
			// empty id rather than thrown to the RPC caller.
			log.error(String.format("Error starting health check task for query [%s]", requestParams.values()), e);
			return "";
		}
	}

	@Override
	public String startRetrieveHealthCheckResultTask()
	{
		log.info("Getting health check results");

		GetHealthCheckResultTask getHealthCheckResultTask = new GetHealthCheckResultTask(Files.getInstallDir());
		return taskProcessor.executeTask(getHealthCheckResultTask);
	}

	@Override
	public boolean lastHealthCheckPresent()
	{
		log.info("Check if health check result exist");
		File resultsFile = new File(Files.getInstallDir(), HealthCheckConstants.healthCheckResultFile);
		return resultsFile.exists();
	}
}
