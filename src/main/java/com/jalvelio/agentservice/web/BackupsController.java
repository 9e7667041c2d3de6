/*
 * Serves backup information under /backups. The latest index summary is read directly from the
 * IndexStore, while the date list and the node download for a given date are submitted as tasks to
 * the TaskExecutor. Dates in URL paths are parsed by the editor registered in initBinder.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.index.IndexStore;
import com.jalvelio.agentframework.index.LastIndexInfo;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentframework.web.dto.LastBackupInfo;
import com.jalvelio.agentservice.storedbackups.GetBackupDatesTask;
import com.google.common.base.Optional;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/backups")
@SuppressWarnings("SameParameterValue")
public class BackupsController {
  private static final Logger log = Logger.getLogger(BackupsController.class);

  private final TaskExecutor executor;
  private final IndexStore indexStore;

  @SuppressWarnings("WeakerAccess")
  public BackupsController(TaskExecutor executor, IndexStore indexStore) {
    this.executor = executor;
    this.indexStore = indexStore;
  }

  @Autowired
  public BackupsController(TaskExecutor executor) {
    this.executor = executor;
    indexStore = Manager.getInstance().get(IndexStore.class);
  }

  @RequestMapping(value="/last", method = RequestMethod.GET)
  @ResponseBody
  public LastBackupInfo last() {
    // With no last index, an empty LastBackupInfo is returned instead of an error, leaving its
    // fields at their defaults.
    Optional<LastIndexInfo> indexOptional = indexStore.getLastIndex();
    if (!indexOptional.isPresent()) {
      return new LastBackupInfo();
    }

    LastIndexInfo index = indexOptional.get();
    LastBackupInfo lastBackupInfo = new LastBackupInfo();
    // available mirrors what the index info reports about existence. The date and set id are
    // copied whether or not it exists.
    lastBackupInfo.setAvailable(index.getInfo().exists());
    lastBackupInfo.setDate(index.getInfo().getDate());
    // The backup set id is sent as the string form of the index GUID.
    lastBackupInfo.setBackupSetId(index.getId().getGUID().toString());

    return lastBackupInfo;
  }

  @RequestMapping(value="/dates", method = RequestMethod.GET)
  @ResponseBody
  public String retrieveList() {
    // Every call passes the same constant id, converted by BackupSetIdUtils into the byte form the
    // task takes.
    byte[] uid = BackupSetIdUtils.toByteArray(new UUID(0, 0));
    return executor.executeTask(new GetBackupDatesTask(uid));
  }

  @InitBinder
  public void initBinder(WebDataBinder binder) {
    // Path dates must match yyyy-MM-dd'T'HH:mm:ssXXX, with the offset written as Z or a signed
    // hours:minutes value. Because allowEmpty is false, an empty value is rejected rather than
    // bound as null.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    binder.registerCustomEditor(Date.class, new CustomDateEditor(dateFormat, false));
  }

  @RequestMapping(value="/{date}/nodes", method = RequestMethod.GET)
  @ResponseBody
  public String downloadNodes(@PathVariable("date") Date date) {
    // The IndexStore builds the task for the parsed date, and this method only submits it.
    return executor.executeTask(indexStore.createRetrieveOrDownloadIndexTask(date));
  }
}
