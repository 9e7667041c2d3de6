/*
 * Starts a health check task through the shared TaskExecutor, choosing which checks run from five
 * boolean query flags. The user settings and storage system loader are fixed at construction. The
 * Spring constructor takes them from BackupCoreFactory and a new StorageSystemLoader, while the
 * second constructor takes them from the caller.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.healthcheck.HealthCheckRequest;
import com.jalvelio.agentservice.healthcheck.HealthCheckTask;
import com.jalvelio.disk.StorageSystemLoader;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/healthcheck")
public class HealthCheckController {
  private final UserSettings settings;
  private final StorageSystemLoader storageSystemLoader;
  private final TaskExecutor executor;

  @Autowired
  public HealthCheckController(TaskExecutor executor) {
    settings = BackupCoreFactory.getUserSettingsManager().getUserSettings();
    storageSystemLoader = new StorageSystemLoader();
    this.executor = executor;
  }

  public HealthCheckController(UserSettings settings, StorageSystemLoader storageSystemLoader, TaskExecutor executor) {
    this.storageSystemLoader = storageSystemLoader;
    this.executor = executor;
    this.settings = settings;
  }

  /**
   * No method is given, so this mapping accepts any HTTP method. Each flag defaults to true, so a
   * bare /healthcheck/start requests all five checks. For example, ?speed=false keeps memory,
   * data, disk and rights. The flags reach HealthCheckRequest in the order memory, data, disk,
   * speed, rights.
   */
  @RequestMapping(value="/start")
  @ResponseBody
  public String start(
      @RequestParam(value = "memory", defaultValue = "true") boolean memory,
      @RequestParam(value = "data", defaultValue = "true") boolean data,
      @RequestParam(value = "disk", defaultValue = "true") boolean disk,
      @RequestParam(value = "speed", defaultValue = "true") boolean speed,
      @RequestParam(value = "rights", defaultValue = "true") boolean rights
  ) {
    HealthCheckRequest request = new HealthCheckRequest(memory, data, disk, speed, rights);
    HealthCheckTask task = new HealthCheckTask(settings, storageSystemLoader, request);
    return executor.executeTask(task);
  }
}
