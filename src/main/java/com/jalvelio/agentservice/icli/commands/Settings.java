/*
 * Console commands that list, read, change and reset user settings. Every command that touches
 * current values gets UserSettings from the Manager singleton's core factory, and the listing
 * commands walk every UserSetting constant. The commands that change values then save through
 * BackupCoreFactory's user settings manager.
 */
package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.factory.BackupCoreFactory;

import java.io.IOException;

@IcliDocBrief("Operations pertaining to User settings")
public class Settings {
    
    @IcliDocBrief("Lists all the settings in the format key=value:default")
    public void execLsWithDefaults(IcliInput i, IcliOutput o) throws IOException {
        UserSettings us = Manager.getInstance().getCoreFactory().getUserSettings();
        
        for (UserSetting setting : UserSetting.values()) {
            // One line per setting, shaped key=current:default, with each part taken from the
            // setting's string form.
            o.writeLine(String.format("%s=%s:%s", setting.getKey(), setting.getString(us), setting.getDefaultValue()));
                                      
        }
    }
    

    @IcliDocBrief("Lists all the settings that are not set to their default values along with their values")
    public void execLsNonDefault(IcliInput i, IcliOutput o) throws IOException {
        UserSettings us = Manager.getInstance().getCoreFactory().getUserSettings();
        String value;

        for (UserSetting setting : UserSetting.values()) {

            value = setting.getString(us);

            // The case-insensitive comparison of string forms means a stored "TRUE" counts as
            // equal to a default of true, so it is not listed.
            if (! value.equalsIgnoreCase(setting.getDefaultValue().toString())) {

                o.writeNvpLine(setting.getKey(), setting.getString(us));
            }
        }
    }


    @IcliDocBrief("Returns all settings to their default values")
    public void execSetToDefault(IcliInput i, IcliOutput o) throws IOException {
       
        UserSettings us = Manager.getInstance().getCoreFactory().getUserSettings();
        
        for (UserSetting setting : UserSetting.values()) {
            // Each default is written as a string, and all settings are then saved once together.
            us.setString(setting.getKey(), setting.getDefaultValue().toString());
        }
        
        BackupCoreFactory.getUserSettingsManager().saveUserSettings();
      
        // Only a message; this command does not restart anything.
        o.writeLine("Service will need a restart");
    }


    @IcliDocBrief("Gets the value of a setting")
    @IcliUsage("setting-key")
    @IcliUsageExample("scheduler.time")
    public void execGet(IcliInput i, IcliOutput o) throws IOException {
        
        final String[] tokens = i.getSplittedLine();
        UserSettings us = Manager.getInstance().getCoreFactory().getUserSettings();
        
        // The key is the last token on the line, so "get scheduler.time" gives "scheduler.time".
        String settingKey = tokens[tokens.length - 1];
        
        // only checks that the key names a known setting
        try {
            UserSetting.valueOfKey(settingKey);
        } catch (UserSetting.UserSettingNotFoundException e) {
            o.writeErrorLine("No such setting with key " + settingKey);
            return;
        }
        
        // The value is read by the raw key string once the key is confirmed to name a known
        // setting.
        o.writeLine(us.getString(settingKey));
    }
    

    @IcliDocBrief("Assigns a value to a setting")
    @IcliUsage("setting-key=value")
    @IcliUsageExample("scheduler.time=19h00")
    public void execSet(IcliInput i, IcliOutput o) throws IOException {
        
        String line = i.getArg(0, null);
        String[] kvp = null;
        
        if (line != null) {
            // The limit of 2 lets the value contain '=': "a=b=c" gives key "a" and value "b=c".
            // Input without '=' gives one part and falls to the error below.
            kvp = line.split("=" ,2);
        }
        
        UserSettings us = Manager.getInstance().getCoreFactory().getUserSettings();
        
        if (kvp == null || kvp.length != 2) {
            o.writeErrorLine("Invalid format. Expected key=value");
            
        } else {
            // Unlike execGet, the key is not checked against UserSetting before it is stored and
            // saved.
            us.put(kvp[0], kvp[1]);
            BackupCoreFactory.getUserSettingsManager().saveUserSettings();
            o.writeLine();
        }
    }

    
    @IcliDocBrief("Lists all the settings along with their current values")
    public void execLs(IcliInput i, IcliOutput o) throws IOException {
        
        UserSettings us = Manager.getInstance().getCoreFactory().getUserSettings();
        
        for (UserSetting setting : UserSetting.values()) {
            o.writeNvpLine(setting.getKey(), setting.getString(us));
        }
    }


    @IcliDocBrief("Lists all the settings along with their default values")
    public void execLsDefaults(IcliInput i, IcliOutput o) throws IOException {
        
        for (UserSetting setting : UserSetting.values()) {
            // Reads only the defaults, never the current settings.
            o.writeNvpLine(setting.getKey(), setting.getDefaultValue());
        }
    }
}
