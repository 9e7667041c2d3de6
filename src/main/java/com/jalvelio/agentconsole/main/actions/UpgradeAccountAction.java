package com.jalvelio.agentconsole.main.actions;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.util.os.LaunchUtils;
import com.google.common.base.Strings;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;

import org.apache.log4j.Logger;

public class UpgradeAccountAction extends AbstractAction
{
    private static Logger log = Logger.getLogger(UpgradeAccountAction.class);
    private final String accountUpgradeURL;

    public UpgradeAccountAction(final String accountUpgradeURL)
    {
        super("Upgrade account");
        this.accountUpgradeURL = accountUpgradeURL;
    }

    /**
     * Does nothing when no upgrade URL was configured.
     */
    public void actionPerformed(ActionEvent ae)
    {
        // Launch URL to upgrade the account
        if (accountUpgradeURL != null)
        {
            // Get the group name from defaults
            String group = BackupCoreFactory.getDefaults().getString("GROUP_NAME");
            // Get the username for the account from stored account settings
            Properties account = BackupCoreFactory.getAccountSettings();
            String user = account.getProperty("suser");
            // Trim and insure not null
            group = (group != null ? group : "").trim();
            user = (user != null ? user : "").trim();
            // Composite URL with replaces
            String url = accountUpgradeURL;
            // Every literal "${group}" and "${account}" is replaced. For example,
            // "...?g=${group}&u=${account}" with group "g1" and user "bob" gives "...?g=g1&u=bob".
            url = url.replaceAll(Pattern.quote("${group}"), group); // Merge group name
            url = url.replaceAll(Pattern.quote("${account}"), user); // Merge account username
            LaunchUtils.launchBrowser(url);
        }
    }

    /**
     * Returns the configured upgrade URL trimmed. Returns null when it is unset, blank, not a
     * well-formed URL, or the setting resource is missing.
     */
    public static String getAccountUpgradeURL()
    {
        String result;
        try
        {
            // The account upgrade URL is stored as a user setting
            UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings();
            // The empty string is considered as null
            result = Strings.emptyToNull(UserSetting.CUSTOM_URL.getString(userSettings));
            if (null == result)
            {
                log.debug("No account upgrade URL defined");
                return null;
            }
            result = result.trim(); // Remove white space
            // Whitespace-only values reach this point after trimming.
            if (result.length() == 0)
            {
                log.debug("No account upgrade URL defined");
                return null;
            }
            try
            {
                // Check the string is a valid URL
                new URL(result);
                return result;
            }
            catch (MalformedURLException e)
            {
                log.error("Invalid account upgrade URL (\"" + result + "\")", e);
                return null;
            }
        }
        catch (MissingResourceException e)
        {
            log.debug("No account upgrade URL defined");
            return null;
        }
    }
}
