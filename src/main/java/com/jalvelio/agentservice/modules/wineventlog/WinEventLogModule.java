/*
 * Writes the outcome of finished backups to the Windows Application event log by launching the
 * eventcreate command. init registers the module with the backup event dispatcher only on Windows,
 * and stop removes it under the same check, so on other platforms no registration happens. When an
 * event with id 14 arrives, the backup processor that raised it is read to pick a severity and a
 * localized message. logToWindowsEventSystem then passes these to eventcreate as command-line
 * arguments.
 */
package com.jalvelio.agentservice.modules.wineventlog;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;
import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.plugin.A5Module;
import com.jalvelio.agentframework.plugin.ModuleBase;
import com.jalvelio.agentframework.plugin.PluginException;
import com.jalvelio.util.os.OperatingSystem;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Logs backup status to the Windows Event system using the Windows eventcreate
 * tool. Messages will be logged for completed, successful backups and backups
 * with errors or warnings. In both cases messages are logged into the
 * Application Log using the source "Jalvelio Pro".
 */
@A5Module(uid = 4103, shortName = "Windows Event Logger", description = "Logs backup status to the Windows event system")
public class WinEventLogModule extends ModuleBase implements BackupEventListener 
{
  private final Logger log = Logger.getLogger(WinEventLogModule.class);
  /**
   * The bundle is resolved from the current locale when the module is constructed; the result
   * texts are looked up from it for each event.
   */
  private final MessageBundle messageBundle = AppLocale.getCurrent().getMainRes();

  @Override
  public void init() throws PluginException {
    //Only registers on Windows, on other platforms this module does nothing
    if(OperatingSystem.isWindows()) {
      // Registering makes this instance receive the dispatcher's backup events, and stop must
      // remove the same instance.
      apiManager.getCoreFactory().getBackupEventDispatcher().add(this);
    }
  }

  @Override
  public void stop() {
    if(OperatingSystem.isWindows()) {
      apiManager.getCoreFactory().getBackupEventDispatcher().remove(this);
    }
  }

  public boolean supportMultipleBackupSets() {
    return true;
  }

  @Override
  public void handleBackupEvent(BackupEvent eventObj) {
    // 14: backup finished
    if(eventObj.getId() == 14) {
      try
      {
        String result;
        String errorType;

        log.debug("Logging to Windows Event System");
        // The event source is cast to BackupProcessor; a source of another type throws
        // ClassCastException, which the catch below logs.
        BackupProcessor processor = (BackupProcessor) eventObj.getSource();
        int error = processor.getError();
        // Severity is chosen in priority order. A non-zero error gives ERROR even if files were
        // also skipped. Otherwise skipped files, analysis warnings or analysis exceptions give
        // WARNING, and only a clean run gives INFORMATION. Example: error 0 with skippedFiles 3
        // yields the warning message and type WARNING.
        if( error != 0) {
          result = messageBundle.getString("RUNNER_Backup_Failed");
          errorType = "ERROR";
        } else if (processor.getBackupStats().skippedFiles > 0 || processor.getBackupStats().backupAnalysis.hasWarnings() || processor.getBackupStats().backupAnalysis.hasExceptions()) {
          result = messageBundle.getString("RUNNER_Backup_Warning");
          errorType = "WARNING";
        } else {
          result = messageBundle.getString("RUNNER_Backup_Completed");
          errorType = "INFORMATION";
        }

        logToWindowsEventSystem(result, errorType);
      } catch (Exception e) {
        log.error("Failed logging to Windows Event System", e);
      }
    }
  }

  private void logToWindowsEventSystem(final String result, final String errorType) throws IOException {
    String[] arguments;
    // The message and the source name are each wrapped in literal double quotes within one
    // argument; /t takes the severity chosen by handleBackupEvent and /l targets the Application
    // log.
    arguments = new String[] {
            "eventcreate",
            "/d",
            "\"" + result + "\"",
            "/t",
            errorType,
            "/l",
            "Application",
            "/so",
            "\"Jalvelio Pro\"",
            "/id",
            "100"
    };
    ProcessBuilder processBuilder = new ProcessBuilder(arguments);
    // start throws IOException if eventcreate cannot be launched, which propagates to the catch in
    // handleBackupEvent.
    Process process = processBuilder.start();
    // Only when debug logging is enabled does this block until eventcreate exits and log its exit
    // code; otherwise the process is started and not awaited.
    if (log.isDebugEnabled()) {
      try {
        log.info("Logging to windows event return code: " + process.waitFor());
      } catch (InterruptedException e) {
        log.error("Logging interrupted", e);
      }
    }
  }
}
