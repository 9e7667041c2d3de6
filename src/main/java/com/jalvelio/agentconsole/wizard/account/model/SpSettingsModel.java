/*
 * Holds the server name, group name and create key entered in the account wizard. It supplies
 * their defaults from the application defaults, which are fetched through the Manager when the
 * model is constructed. Setters store values as given, and getters return null until set. The
 * length bounds are public constants that this class itself never checks.
 */
package com.jalvelio.agentconsole.wizard.account.model;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.defaultsettings.AppDefaultsI;

public class SpSettingsModel
{
    public static final int SERVER_NAME_MIN_CHARS = 2;
    public static final int SERVER_NAME_MAX_CHARS = 200;
    public static final int GROUP_NAME_MIN_CHARS = 2;
    public static final int GROUP_NAME_MAX_CHARS = 200;
    public static final int CREATE_KEY_MIN_CHARS = 2;
    public static final int CREATE_KEY_MAX_CHARS = 200;

    private final AppDefaultsI defaults = Manager.getInstance().getCoreFactory().getDefaults();

    private String accountServerName;
    private String backupGroupName;
    private String backupGroupCreateKey;

    public String defaultAccountServerName()
    {
        // A trailing ":443" is removed, so "host:443" becomes "host" while "host:8443" stays
        // whole; a missing SSL_SERVER gives null.
        String defaultAccount = defaults.getString("SSL_SERVER");
        if (defaultAccount != null && defaultAccount.endsWith(":443"))
        {
            defaultAccount = defaultAccount.substring(0, defaultAccount.lastIndexOf(":"));
        }
        return defaultAccount;
    }

    public String defaultBackupGroupName()
    {
        // A missing group name, like a missing create key below, defaults to an empty string
        // rather than null.
        return defaults.getString("GROUP_NAME", "");
    }

    public String defaultBackupGroupCreateKey()
    {
        return defaults.getString("CREATE_KEY", "");
    }

    public String getAccountServerName()
    {
        return accountServerName;
    }

    public void setAccountServerName(String accountServerName)
    {
        this.accountServerName = accountServerName;
    }

    public String getBackupGroupName()
    {
        return backupGroupName;
    }

    public void setBackupGroupName(String backupGroupName)
    {
        this.backupGroupName = backupGroupName;
    }

    public String getBackupGroupCreateKey()
    {
        return backupGroupCreateKey;
    }

    public void setBackupGroupCreateKey(String backupGroupCreateKey)
    {
        this.backupGroupCreateKey = backupGroupCreateKey;
    }

    public String toString()
    {
        return "SpSettingsModel{" +
                "accountServerName='" + accountServerName + '\'' +
                ", backupGroupName='" + backupGroupName + '\'' +
                ", backupGroupCreateKey='" + backupGroupCreateKey + '\'' +
                '}';
    }
}
