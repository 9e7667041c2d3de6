package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.accessctrl.ChangeAccessControlLevelTask;
import com.jalvelio.agentservice.icli.helpers.IcliTasks;

import java.io.IOException;

/**
 * The AccessCtrl command reads and changes the access control level that
 * prevents access to the backup client.
 */

@IcliDocBrief("Prevent access to the backup client")
public class AccessCtrl
{

    /**
     * gets the level value of a user
     * 
     * @param i
     *            IcliInput used for retrieving any input the user entered
     * @param o
     *            IcliOutput used for outputting information back to the user
     * @throws IOException
     */
    public void exec(IcliInput i, IcliOutput o) throws IOException
    {
        // With no subcommand the command falls back to reading the level, so it never changes
        // anything.
        execGet(i, o);
    }

    /**
     * gets the level value of the user
     * 
     * @param i
     *            IcliInput used for retrieving any input the user entered
     * @param o
     *            IcliOutput used for outputting information back to the user
     * @throws IOException
     */
    @IcliDocBrief("Gets the access control level")
    public void execGet(IcliInput i, IcliOutput o) throws IOException
    {
        UserSettings us = Manager.getInstance().getCoreFactory().getUserSettings();
        int level = UserSetting.SECURITY_LAST_LEVEL.getInt(us);
        o.writeNvpLine("Security level", level);
    }

    /**
     * Changes the access control level of an account
     * 
     * @param i
     *            IcliInput used for retrieving any input the user entered
     * @param o
     *            IcliOutput used for outputting information back to the user
     * @param executor
     *            TaskExecutor used for executing a ChangeAccessControlLevelTask
     * @throws IOException
     */
    @IcliDocBrief("Changes the access control level between 0 and 2")
    @IcliUsage("<account password> <new level>")
    @IcliUsageExample("thepassword 2")
    public void execChangeLevel(IcliInput i, IcliOutput o, TaskExecutor executor) throws IOException
    {

        // Exactly two arguments are expected: the account password first, then the new level.
        if (i.getArgs().size() == 2) {
            String level = i.getArg(1, "");
            String levelErrMsg = "The level needs to be a numeric value between 0 and 2 inclusive";

            // Text that fails to parse and numbers outside 0 to 2 both end at the same error line.
            // For example "3", "-1" and "two" all print levelErrMsg.
            int levelInt = 0;
            try {
                levelInt = Integer.parseInt(level);
                if (levelInt >= 0 && levelInt <= 2) {
                    // The password is not checked here; it is handed to the task exactly as typed.
                    ChangeAccessControlLevelTask task = new ChangeAccessControlLevelTask(i.getArg(0, ""), levelInt);
                    IcliTasks.executeTask(o, executor, task);
                    // Returning here skips the error line that every rejected level falls through
                    // to.
                    return;
                }
            } catch (NumberFormatException e) {
            }
            o.writeErrorLine(levelErrMsg);

        } else {
            o.writeErrorLine("Please specify a password and an access level number");
        }

    }

}
