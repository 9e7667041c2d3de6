/*
 * Prints the agent's main file and directory locations and moves one of four data directories to a
 * new path. exec writes one name/value line per location; the labels do not always match the
 * AppFile constant, e.g. "Temp Dir" is BACKUP_DIR. execMove maps a flag to a source directory, the
 * user-setting key that records where that directory lives, and an optional list of file-name
 * endings to copy. It then makes sure the target exists and runs a FileCopyTask through
 * ResourceUtils.moveResource. Only when the move succeeds does it write the new path into user
 * settings and save them.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.tasks.FileCopyTask;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.ResourceUtils;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.util.gui.FileCopyParameters;

import java.io.File;
import java.io.IOException;

@IcliDocBrief("Displays prominent file and directory locations")
public class Locations  {

    public void exec(final IcliInput i, final IcliOutput o) throws IOException {
        o.writeNvpLine("Install Dir", Files.getInstallDir());
        o.writeNvpLine("Cache Dir", Files.getFile(AppFile.CACHE_DIR));
        o.writeNvpLine("DB Dir", Files.getFile(AppFile.DB_DIR));
        // The "Temp Dir" label shows BACKUP_DIR, which is the same directory that the -temp option
        // of execMove moves.
        o.writeNvpLine("Temp Dir", Files.getFile(AppFile.BACKUP_DIR));
        o.writeNvpLine("Log Dir", Files.getFile(AppFile.LOG_DIR));
        o.writeNvpLine("User Settings File", Files.getFile(AppFile.USER_SETTINGS_FILE));
        o.writeNvpLine("Index Database File", Files.getFile(AppFile.OLD_INDEX_DATABASE));
        o.writeNvpLine("Log Settings File", Files.getFile(AppFile.LOG_SETTINGS_FILE));
    }

    @IcliDocBrief("Moves the specified folder and contents to the specified path")
    @IcliUsage(
            "{-cache|-temp|-log|-database} {folderPath} "
    )
    @IcliUsageExample("-cache /home/user/newCache")
    public void execMove(final IcliInput i, final IcliOutput o) throws IOException
    {
        // With the usage example "-cache /home/user/newCache", argument 0 is "-cache" and argument
        // 1 is "/home/user/newCache"; if either is missing, the "Invalid arguments" branch runs.
        String folder = i.getArg(0, null);
        String toPath = i.getArg(1, null);

        if(folder != null && toPath != null)
        {
            File fromDir = null;
            File toDir = new File(toPath);
            UserSettings us = Manager.getInstance().getCoreFactory().getUserSettings();
            // exts stays null for -temp, so that move passes no list of file-name endings to the
            // copy parameters.
            String exts[] = null;
            String key = null;
            boolean mandatory = false;

            // Get file details
            if (folder.equalsIgnoreCase("-cache")) {
                fromDir = Files.getFile(Files.CACHE_DIR);
                key = UserSetting.BACKUP_CACHE_DIR.getKey();
                // For the cache, only entries matching these names or endings are passed to the
                // copy (the properties file, .cache, .enc and .fpf).
                exts = new String[]{"cache.properties", ".cache", ".enc", ".fpf"};
                mandatory = true;

            } else if (folder.equalsIgnoreCase("-temp")) {
                fromDir = Files.getFile(Files.BACKUP_DIR);
                key = UserSetting.BACKUP_TOBACKUP_DIR.getKey();

            } else if (folder.equalsIgnoreCase("-log")) {
                fromDir = Files.getFile(Files.LOG_DIR);
                key = UserSetting.LOG_DIR.getKey();
                exts = new String[]{".log", ".rlog"};

            } else if (folder.equalsIgnoreCase("-database")) {
                fromDir = Files.getFile(Files.DB_DIR);
                key = UserSetting.DB_DIR.getKey();
                exts = new String[]{"backuplist.db"};
                mandatory = true;
            }

            // Create destination if it doesn't exist
            if (!toDir.exists()) {
                toDir.mkdirs();
            } else if (!toDir.isDirectory()) {
                o.writeErrorLine("Destination is not a valid directory");
                return;
            }

            // Create parameters and task to execute
            FileCopyParameters params = new FileCopyParameters(fromDir, toDir, false, exts, null);
            FileCopyTask task = new FileCopyTask(params);

            // Runs the move synchronously
            if(ResourceUtils.moveResource(task)) {
                // toPath is stored exactly as typed, not as a resolved absolute path, under the
                // setting key chosen by the flag.
                us.put(key, toPath);
                // put only changes the in-memory settings; this save makes the new location
                // persist.
                BackupCoreFactory.getUserSettingsManager().saveUserSettings();
                o.writeLine("Location successfully moved");
            } else {
                o.writeLine("Location move unsuccessful");
            }
        } else {
            o.writeErrorLine("Invalid arguments");
        }
    }
}
