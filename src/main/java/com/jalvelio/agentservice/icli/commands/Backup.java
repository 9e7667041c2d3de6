package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.ServiceImpl;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.agentservice.factory.BackupCoreFactory;

import java.util.List;

/**
 * The Backup command is used to either initiate a new backup, or resume an
 * interrupted one.
 */
@IcliDocBrief("Handles backups")
public class Backup
{

    /**
     * Initiate a backup either using the default backup set or a specific
     * one given by its number
     * 
     * @param i
     *            IcliInput used for retrieving any input the user entered
     * @param o
     *            IcliOutput used for outputting information back to the user
     * @throws Exception
     */
    @IcliDocBrief("Initiates a backup")
    @IcliUsage("[-set BackupSetId] [-e allowEmpty] [-r resume last backup]")
    @IcliUsageExample("-set 1 -e -r")
    public void execInitiate(IcliInput i, IcliOutput o, ServiceImpl service) throws Exception
    {
        List<String> args = i.getArgs();
        boolean checkEmpty = true;
        BackupSetId id = null;
        // Options are applied left to right, so a later -set or -r replaces the id chosen by an
        // earlier one. For example "-set 1 -r" uses the active backup set.
        for (int j = 0; j < args.size(); j++) {
            String arg = args.get(j);
            if (arg.equalsIgnoreCase("-set")) {
                try {
                    // The index advances to consume the set number. A missing number throws inside
                    // the try and gets the same "Invalid backup set id" error.
                    j++;
                    int number = Integer.parseInt(args.get(j));
                    id = BackupSetManagerFactory.getInstance().getBackupSetID(number);
                } catch (Exception e) {
                    o.writeErrorLine("Invalid backup set id");
                    return;
                }
            } else if (arg.equalsIgnoreCase("-e")) {
                checkEmpty = false;
            } else if (arg.equalsIgnoreCase("-r")) {
                UserSettings us = Manager.getInstance().getCoreFactory().getUserSettings();
                long lastCreated = UserSetting.BACKUP_LAST_CREATED.getLong(us);
                // -1 means there is no backup to resume, the same test used by execResumable.
                if (lastCreated == -1) {
                    o.writeLine("No backup to resume");
                    return;
                }
                // The retry flag is set and the settings are saved before backupNow runs, and the
                // flag stays stored after the command ends.
                UserSetting.BACKUP_RETRY_FAILED.setValue(us, Boolean.TRUE);
                SelectionTreeI treeService = Manager.getInstance().getCoreFactory().getBackupTreeService();
                id = treeService.getActiveBackupSetID();
                BackupCoreFactory.getUserSettingsManager().saveUserSettings();
            }
        }

        if (id == null) {
            // no set chosen by -set or -r: use the default backup set
            id = BackupSetManagerFactory.getInstance().getDefaultBackupSet().getId();
        }

        // checkEmpty is false only when -e was given.
        service.backupNow(id, checkEmpty);
        o.writeLine();
    }

    /**
     * Tells whether there is an interrupted backup that can be resumed
     * 
     * @param i
     * @param o
     * @throws Exception
     */
    @IcliDocBrief("Tells if there is a interrupted backup that can be resumed")
    public void execResumable(IcliInput i, IcliOutput o) throws Exception
    {
        UserSettings us = Manager.getInstance().getCoreFactory().getUserSettings();
        long lastCreated = UserSetting.BACKUP_LAST_CREATED.getLong(us);
        if (lastCreated == -1) {
            o.writeLine("No backup to resume");
        } else {
            o.writeLine("There is a resumable backup");
        }
    }
}
