package com.jalvelio.backup5.plugin.ntbackup.service;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;
import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.plugin.PluginLogger;
import com.jalvelio.agentframework.plugin.PluginMetaInfo;
import com.jalvelio.agentframework.settings.UserSettings;

import java.io.File;

/**
 * Runs NTBackup for the system state when a backup of the default set starts.
 */
public class BackupHandler implements BackupEventListener {
    private PluginLogger pluginLogger;
    private final PluginMetaInfo pluginInfo;

    /**
     * Create a new backup handler for the system state plugin.
     * 
     * @param pluginInfo
     *        The meta information of this plugin.
     */
    public BackupHandler(final PluginMetaInfo pluginInfo) {
        this.pluginInfo = pluginInfo;
    }

    /**
     * @see com.jalvelio.agentframework.backup.BackupEventListener#handleBackupEvent(com.jalvelio.agentframework.backup.BackupEvent)
     */
    public void handleBackupEvent(final BackupEvent be) {
        // Only events raised by a backup run are handled.
        if (!(be.getSource() instanceof BackupProcessor)) {
            return;
        }

        switch (be.getId()) {
        // Only event id 1 starts the system state run. Other ids are ignored.
        case 1:

            if (!be.getBackupSet().isDefaultSet()) {
                return;
            }

            BackupProcessor processor = (BackupProcessor) be.getSource();
            // Created per run around the processor's logger, so messages go to that backup's log.
            // It must exist before runSystemStateBackup is called.
            pluginLogger = new PluginLogger(pluginInfo, processor.getLogger());
            runSystemStateBackup((BackupProcessor) be.getSource());
            break;
        }
    }

    /**
     * Runs NTBackup for the system state if it is enabled in the user settings and waits for it
     * to finish. The output of this command is stored in target/sysstate.bkf where target is
     * retrieved from the user settings.
     * 
     * @param processor
     *        The BackupProcessor instance that is running the backup, used to record errors.
     */
    private void runSystemStateBackup(final BackupProcessor processor) {
        UserSettings settings =
            Manager.getInstance().getCoreFactory().getUserSettings();
        // Read on every run, so changes from the dialog apply without a restart.
        boolean backupsEnabled =
            settings.getBoolean("systemstate.plugin.enable.backups", false);
        String path = settings.getString("systemstate.plugin.target.dir");

        try {
            if (!backupsEnabled) {
                pluginLogger.logInfo("System state backups disabled - skipping");
                return;
            }

            pluginLogger.logInfo("Running system state backup");

            File targetDir = new File(path);
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            Runtime runtime = Runtime.getRuntime();

            // The target path is quoted so it survives spaces. For example, C:\Sys State becomes
            // /f "C:\Sys State\sysstate.bkf".
            String cmd =
                "ntbackup backup systemstate /f \""
                    + targetDir.getAbsolutePath() + "\\sysstate.bkf\"";
            Process process = runtime.exec(cmd, null, targetDir);

            pluginLogger.logInfo("Waiting for system state backup to complete");
            // Blocks the calling thread until ntbackup exits. A non-zero exit code is only logged
            // and is not added to the backup analysis.
            int exitCode = process.waitFor();

            pluginLogger.logInfo("Backup completed with exitcode: " + exitCode);
        } catch (InterruptedException ie) {
            pluginLogger.logError("System state backup interrupted");
            processor.getBackupStats().backupAnalysis
                .addException("error.plugin.state");
            // Restores the interrupt flag cleared by waitFor.
            Thread.currentThread().interrupt(); // re-signal to caller
        } catch (Exception e) {
            pluginLogger.logError("Could not backup system state: "
                + e.getMessage());
            processor.getBackupStats().backupAnalysis
                .addException("error.plugin.state");
        }
    }
}
