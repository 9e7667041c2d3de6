/*
 * Reads the health check results XML from the install directory and exposes its first check entry
 * as this task's success result. doTask unmarshals the file with JAXB into a Health object and
 * stores the first check in result. getTaskResultOnSuccess then returns that check, or null when
 * the file is missing, holds no checks or fails to parse. doTask must have run for a value to be
 * present.
 */
package com.jalvelio.agentservice.healthcheck;

import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskPriority;
import com.jalvelio.agentframework.tasks.dto.Health;
import com.jalvelio.agentframework.tasks.dto.HealthCheckSuccess;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;
import com.google.common.base.Optional;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

@TaskPriority(3)
public class GetHealthCheckResultTask extends AbstractServiceTask
{
	private final static Logger logger = Logger.getLogger(GetHealthCheckResultTask.class);

	private final File installDir;

	private Optional<HealthCheckSuccess> result = Optional.absent();

	public GetHealthCheckResultTask(File installDir)
	{
		super(3);
		this.installDir = installDir;
	}

	@Override
	public void doTask()
	{
		File resultsFile = new File(installDir, HealthCheckConstants.healthCheckResultFile);
		if (!resultsFile.exists())
		{
			return;
		}

		try
		{
			JAXBContext context = JAXBContext.newInstance(Health.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			Health health = (Health) unmarshaller.unmarshal(resultsFile);

			// Only the first check is kept; a file with zero checks leaves result absent.
			if (health == null || health.getCheck().isEmpty())
				return;
			
			result = Optional.of(health.getCheck().get(0));
		}
		catch (JAXBException e)
		{
			logger.error("Failed to load health check results", e);
		}
	}

	@Override
	protected TaskSuccessResult getTaskResultOnSuccess()
	{
		return result.orNull();
	}
}
