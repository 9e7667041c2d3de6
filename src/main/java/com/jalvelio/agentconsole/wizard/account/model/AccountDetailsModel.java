/*
 * Holds what the user enters for the account step: name, password, encryption key, proxy and
 * dial-up choice. It also supplies defaults and a name validator for that step. Application
 * defaults and stored account settings are fetched from the Manager when the object is created,
 * and the default methods read from them later. The reconnect flag fixed at construction turns off
 * password and key confirmation and suppresses the default user name.
 */
package com.jalvelio.agentconsole.wizard.account.model;

import com.jalvelio.agentconsole.connection.DialupSettings;
import com.jalvelio.agentframework.account.AccountSetting;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.defaultsettings.AppDefaultsI;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.net.Proxy;
import com.jalvelio.util.text.StringUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

public class AccountDetailsModel
{
    private final AppDefaultsI defaults = Manager.getInstance().getCoreFactory().getDefaults();
    private final Properties account = Manager.getInstance().getCoreFactory().getAccountSettings();
    private final boolean confirmPassword;
    private final boolean confirmKey;
    private final boolean reconnectMode;

    private String accountName;
    private String password;
    private String encryptionKey;
    private boolean dialupConnection;
    private Proxy proxy;
    private DialupSettings dialupSettings;

    /**
     * In create mode, password confirmation follows the CONFIRMPASSWORD default (true when unset)
     * and the key always needs confirming; in reconnect mode neither does.
     */
    public AccountDetailsModel(boolean isReconnect)
    {
        reconnectMode = isReconnect;

        if (isReconnect)
        {
            confirmPassword = false;
            confirmKey = false;
        }
        else
        {
            confirmPassword = defaults.getBoolean("CONFIRMPASSWORD", true);
            confirmKey = true;
        }
    }

    public boolean isReconnectMode()
    {
        return reconnectMode;
    }

    public String getAccountName()
    {
        return accountName;
    }

    public void setAccountName(String accountName)
    {
        this.accountName = accountName;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getEncryptionKey()
    {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey)
    {
        this.encryptionKey = encryptionKey;
    }

    public boolean isDialupConnection()
    {
        return dialupConnection;
    }

    public void setDialupConnection(boolean dialupConnection)
    {
        this.dialupConnection = dialupConnection;
    }

    public Proxy getProxy()
    {
        return proxy;
    }

    public void setProxy(Proxy proxy)
    {
        this.proxy = proxy;
    }

    public DialupSettings getDialupSettings()
    {
        return dialupSettings;
    }

    public void setDialupSettings(DialupSettings dialupSettings)
    {
        this.dialupSettings = dialupSettings;
    }

    /**
     * Picks a starting account name: null in reconnect mode. Otherwise it tries the
     * DEFAULT_ACCOUNT default with environment templates resolved, then the local host name, then
     * the user.name system property, then an empty string. Only null moves on to the next source,
     * so a DEFAULT_ACCOUNT that resolves to an empty string is returned as is.
     */
    public String defaultUsername()
    {
        String accountName = null;
        if (reconnectMode)
            return null;

        try
        {
            accountName = StringUtils.resolveEnvStrTemplate(defaults.getString("DEFAULT_ACCOUNT", null));
            if (accountName != null)
                return accountName;

            // An UnknownHostException from this lookup is swallowed, and the name falls through to
            // the system property.
            InetAddress address = InetAddress.getLocalHost();
            accountName = address.getHostName();
            if (accountName != null)
                return accountName;

        }
        catch (UnknownHostException ignore)
        {
        }

        if (accountName == null || accountName.equals(""))
        {
            accountName = System.getProperty("user.name");
        }

        if (accountName == null)
        {
            accountName = "";
        }

        return accountName;
    }

    public boolean isConfirmPassword()
    {
        return confirmPassword;
    }

    public boolean isConfirmKey()
    {
        return confirmKey;
    }

    /**
     * Reads the stored account properties, giving null when the entry is absent; defaultKey works
     * the same way.
     */
    public String defaultPassword()
    {
        return account.getProperty(AccountSetting.PASSWORD.getPropertyCode());
    }

    public String defaultKey()
    {
        return account.getProperty(AccountSetting.KEY.getPropertyCode());
    }

    /**
     * Returns 0 when every character is a letter, a digit, or one of '@', '.', space, '_' and '-',
     * and returns 1 at the first other character. "j.doe@site" gives 0 and "a/b" gives 1. An empty
     * name gives 0, and a null name throws NullPointerException. Non-ASCII letters pass, because
     * Character.isLetterOrDigit is used.
     */
    public Transform<String,Integer> getAccountNameValidator()
    {
        return new Transform<String,Integer>()
        {
            public Integer transform(String userName)
            {
                for (int i = 0; i < userName.length(); i++)
                {
                    char ch = userName.charAt(i);
                    // The four listed symbols are not letters or digits anyway, so they reach the
                    // inner test and are rejected like any symbol missing from its list.
                    if (!Character.isLetterOrDigit(ch)
                            || ch == '&'
                            || ch == '*'
                            || ch == '/'
                            || ch == '\\')
                    {
                        if (ch != '@'
                                && ch != '.'
                                && ch != ' '
                                && ch != '_'
                                && ch != '-')
                        {
                            return 1;
                        }
                    }
                }
                return 0;
            }
        };
    }
}
