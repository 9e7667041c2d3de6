/*
 * Keeps a list of file paths in user settings as numbered keys "mandatory.file.1",
 * "mandatory.file.2" and so on, meant to stay unbroken from 1. execLs walks the numbers until the
 * first missing key, execAdd writes at the first free number, and execRemove deletes one entry and
 * shifts every later entry down by one so the sequence has no gap. Changes are saved through the
 * user settings manager.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.factory.BackupCoreFactory;

import java.io.IOException;

@IcliDocBrief("Mandatory patching managment")
public class Mandatory {
    String keyPrefix = "mandatory.file.";
    /**
     * The settings object is fetched once, when the command object is built, and all three methods
     * read and write it.
     */
    UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();

    @IcliDocBrief("Lists the files")
    public void execLs(final IcliInput i, final IcliOutput o) throws IOException {
        // Listing stops at the first missing number, so an entry stored after a gap would not be
        // shown.
        for (int j = 1; settings.containsKey(keyPrefix + j); j++) {
            o.writeNvpLine("index "  + j, settings.getString(keyPrefix + j));
        }
    }

    @IcliDocBrief("Adds a file")
    @IcliUsage(
            "<path>"
    )
    @IcliUsageExample("/home/usr/specific.file")
    public void execAdd(final IcliInput i, final IcliOutput o) throws IOException {
        String arg = i.getArg(0, null);
        if(arg != null) {
            int j = 1;

            while (settings.containsKey(keyPrefix + j)) j++;

            settings.setString(keyPrefix + j, arg);
            BackupCoreFactory.getUserSettingsManager().saveUserSettings();
        } else {
            o.writeLine("See usage");
        }
    }

    @IcliDocBrief("Removes a file")
    @IcliUsage(
            "<index>"
    )
    @IcliUsageExample("0")
    public void execRemove(final IcliInput i, final IcliOutput o) throws IOException {
        String arg = i.getArg(0, null);

        if(arg != null) {
            try {
                int x = Integer.parseInt(arg);

                // Removing 2 from entries 1 to 4 deletes key 2, moves 3 to 2 and 4 to 3, then
                // saves. An index with no key, such as the usage example 0, changes nothing and
                // saves nothing.
                if (settings.containsKey(keyPrefix + x)) {
                    settings.remove((keyPrefix + x));
                    while (settings.containsKey(keyPrefix + (x + 1))) {
                        String temp = (String) settings.remove(keyPrefix + (x + 1));
                        settings.setString((keyPrefix + x++), temp);
                    }
                    BackupCoreFactory.getUserSettingsManager().saveUserSettings();
                }
            } catch(Exception e) {
                o.writeErrorLine(e.getMessage());
            }
        } else {
            o.writeLine("See usage");
        }
    }
}
