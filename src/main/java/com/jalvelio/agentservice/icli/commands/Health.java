/*
 * Shows or runs the agent's health check. exec runs GetHealthCheckResultTask against the install
 * directory, right away on the calling thread, to fetch the stored result of the last check. If a
 * HealthCheckSuccess comes back, it is printed with the current locale's main message bundle.
 * execCheck builds a request with every check flag on, and hands a new HealthCheckTask to
 * IcliTasks with the given executor; that helper runs the task and writes its output.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentframework.tasks.dto.HealthCheckSuccess;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.healthcheck.GetHealthCheckResultTask;
import com.jalvelio.agentservice.healthcheck.HealthCheckRequest;
import com.jalvelio.agentservice.healthcheck.HealthCheckTask;
import com.jalvelio.agentservice.icli.helpers.IcliTasks;
import com.jalvelio.agentservice.icli.printers.HealthCheckSuccessPrinter;
import com.jalvelio.disk.StorageSystemLoader;

import java.util.HashMap;
import java.util.Map;

@IcliDocBrief("Health check commands")
public class Health
{
	public void exec(final IcliInput i, final IcliOutput o) throws Exception
	{
		GetHealthCheckResultTask getHealthCheckResultTask = new GetHealthCheckResultTask(Files.getInstallDir());
		getHealthCheckResultTask.doTask();
		// The success payload is cast to HealthCheckSuccess; a null payload means no earlier
		// result is stored, and the else branch reports that.
		HealthCheckSuccess result = (HealthCheckSuccess) getHealthCheckResultTask.getTaskResult().getSuccess();

		if(result != null)
		{
			// The printer gets the message bundle of whatever locale is current when the command
			// runs, so its labels follow that locale.
			MessageBundle messageBundle = AppLocale.getCurrent().getMainRes();
			HealthCheckSuccessPrinter printer = new HealthCheckSuccessPrinter(messageBundle);
			printer.print(o, result, null);
		}
		else {
			o.writeLine("No last healthcheck to get");
		}

	}

	@IcliDocBrief("Performs health check and display results")
	public void execCheck(final IcliInput i, final IcliOutput o, final TaskExecutor executor) throws Exception
	{
		// All four checks (memory, data, disk, speed) are set to true, so this command always asks
		// for a full check; HealthCheckRequest.buildRequest turns the map into the request.
		Map<String, Object> requestParams = new HashMap<>();
		requestParams.put("MEMORY", Boolean.TRUE);
		requestParams.put("DATA", Boolean.TRUE);
		requestParams.put("DISK", Boolean.TRUE);
		requestParams.put("SPEED", Boolean.TRUE);

		// The task gets the user settings as they are when the command starts, plus a new
		// StorageSystemLoader.
		UserSettings settings = BackupCoreFactory.getUserSettingsManager().getUserSettings();
		StorageSystemLoader storageSystemLoader = new StorageSystemLoader();

		HealthCheckRequest request = HealthCheckRequest.buildRequest(requestParams);
		HealthCheckTask task = new HealthCheckTask(settings, storageSystemLoader, request);

		IcliTasks.executeTask(o, executor, task);
	}
}
