/*
 * Starts a size calculation task for one backup set selection. Each request loads a storage system
 * from the loader held since construction and builds a selection model editor factory from that
 * system's tree path factory and the stored user settings. It then submits the task, with an HTML
 * message formatter, to the TaskExecutor.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.collector.HtmlSizeCalcTaskMessageFormatter;
import com.jalvelio.agentservice.collector.SizeCalcTask;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.selectionmodel.SelectionModelEditorFactory;
import com.jalvelio.agentservice.selectionmodel.SelectionModelEditorFileSet;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemLoader;
import com.google.common.base.Strings;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/size")
@SuppressWarnings("SameParameterValue")
public class SizeCalcController {
  private final UserSettings settings;
  private final StorageSystemLoader storageSystemLoader;
  private final TaskExecutor executor;

  @Autowired
  public SizeCalcController(TaskExecutor executor) {
    settings = BackupCoreFactory.getUserSettingsManager().getUserSettings();
    storageSystemLoader = new StorageSystemLoader();
    this.executor = executor;

  }

  /**
   * Lets the caller supply settings, loader and executor instead of having them built from
   * BackupCoreFactory.
   */
  public SizeCalcController(UserSettings userSettings, StorageSystemLoader storageSystemLoader, TaskExecutor taskExecutor) {
    settings = userSettings;
    this.storageSystemLoader = storageSystemLoader;
    executor = taskExecutor;
  }

  /**
   * No HTTP method is given, so any method maps here. limit defaults to 5000 and is passed to the
   * task unchanged.
   */
  @RequestMapping(value="/start")
  @ResponseBody
  public String startSizeCalc(@RequestParam(value="backupSetId", defaultValue = "") String backupSetId, @RequestParam(value="limit", defaultValue = "5000") int limit) {
    // An absent or empty backupSetId selects BackupSetId.DEFAULT_GUID. Any other value must parse
    // as a UUID, or UUID.fromString throws IllegalArgumentException before any storage system is
    // loaded.
    UUID id = Strings.isNullOrEmpty(backupSetId) ? BackupSetId.DEFAULT_GUID : UUID.fromString(backupSetId);
    // The storage system is loaded anew on every request, and the same instance feeds both the
    // task and the editor factory.
    StorageSystem storageSystem = storageSystemLoader.load();
    return executor.executeTask(new SizeCalcTask(
        storageSystem,
        new SelectionModelEditorFactory(storageSystem.getTreePathFactory(), settings),
        SelectionModelEditorFileSet.createForSet(id),
        limit,
        new HtmlSizeCalcTaskMessageFormatter()
    ));
  }
}
