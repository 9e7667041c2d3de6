/*
 * Runs the account step of the wizard as a remote task. It gathers proxy, dial-up and custom field
 * data into a properties map, then starts either a create-account or a reconnect-account task
 * through the RPC client, using the chosen server, group and credentials. A result handler passed
 * to RemoteTaskRunner writes either the registered flag and account limit, or the exit code and
 * message, into fields that the getters read back. On success it may also save a user setting.
 * Each execute call resets those result fields first.
 */
package com.jalvelio.agentconsole.wizard.account;

import com.jalvelio.agentconsole.connection.DialupSettings;
import com.jalvelio.agentconsole.wizard.account.model.AccountDetailsModel;
import com.jalvelio.agentconsole.wizard.account.model.SpSettingsModel;
import com.jalvelio.agentframework.account.AccountXmlRpc;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.tasks.RemoteTaskRunner;
import com.jalvelio.agentframework.gui.tasks.TaskResultHandler;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.dto.ConnectAccountSuccess;
import com.jalvelio.agentframework.tasks.dto.TaskErrorResult;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;
import com.jalvelio.util.invoke.constructs.Command;
import com.jalvelio.util.invoke.constructs.ex.ExExpression;
import com.jalvelio.util.net.Proxy;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CreateAccountCommand implements Command
{
    private static final Logger log = Logger.getLogger(CreateAccountCommand.class);

    /**
     * Component the task dialog is positioned against.
     */
    private final Component parent;
    /**
     * Selects the reconnect task instead of the create task, and picks the dialog title.
     */
    private final boolean reconnect;
    private final MessageBundle resource;
    private final AccountDetailsModel accountSettings;
    private final SpSettingsModel spSettings;
    /**
     * When true, a successful task also stores SERVER_SETTINGS_CHANGEABLE = true in the user
     * settings.
     */
    private final boolean spSettingsEditable;
    /**
     * Sent under the "extra" key; it must not be null, because execute calls isEmpty on it.
     */
    private final Map<String, String> additionalInfo;

    /**
     * Result fields are written by the task result handler and reset by clearResult, so they
     * describe a run only once its handler has run.
     */
    private boolean registered;
    private String resultMessage;
    private int resultCode;
    private long accountLimit;

    public CreateAccountCommand(MessageBundle resource,
                                Component parent,
                                boolean reconnect,
                                AccountDetailsModel accountSettings,
                                SpSettingsModel spSettings,
                                boolean spSettingsEditable,
                                Map<String, String> additionalInfo)
    {
        this.parent = parent;
        this.reconnect = reconnect;
        this.resource = resource;
        this.accountSettings = accountSettings;
        this.spSettings = spSettings;
        this.spSettingsEditable = spSettingsEditable;
        this.additionalInfo = additionalInfo;
    }

    public long getAccountLimit()
    {
        return accountLimit;
    }

    public boolean isReconnect()
    {
        return reconnect;
    }

    public boolean isRegistered()
    {
        return registered;
    }

    public int getResultCode()
    {
        return resultCode;
    }

    /**
     * Flattens a proxy into string entries for the remote call. A null proxy or one of type NONE
     * gives an empty map, which execute leaves out of the request. An HTTP proxy on port 8080, for
     * example, yields type "HTTP" and port "8080", plus host, username and password.
     */
    private Map<String, String> convertProxyToMap(Proxy proxy)
    {
        Map<String, String> map = new HashMap<String, String>();

        if (proxy == null)
            return map;

        switch (proxy.getType())
        {
            case NONE:
                return map;
            case HTTP:
                map.put("type", "HTTP");
                break;
            case SOCKS:
                map.put("type", "SOCKS");
                break;
        }
        map.put("host", proxy.getHost());
        map.put("port", Integer.toString(proxy.getPort()));
        map.put("username", proxy.getUsername());
        map.put("password", proxy.getPassword());
        return map;
    }

    /**
     * Returns connection, username and password entries; null settings give an empty map, so no
     * "dialup" key is sent.
     */
    private Map<String, String> convertDialupToMap(DialupSettings dialup)
    {
        Map<String, String> map = new HashMap<String, String>();

        if (dialup == null)
            return map;

        map.put("connection", dialup.getConnection());
        map.put("username", dialup.getUsername());
        map.put("password", dialup.getPassword());
        return map;
    }

    /**
     * Its value is what handleSuccess returns. It is true when nothing needs saving or the save
     * worked, and false when reading or saving the user settings threw; the exception is only
     * logged.
     */
    private boolean saveSpEditableSetting()
    {
        if (!spSettingsEditable)
            return true;

        try
        {
            UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
            // The flag is set on the shared UserSettings object first and only written out by
            // saveUserSettings on the next line.
            UserSetting.SERVER_SETTINGS_CHANGEABLE.setValue(settings, Boolean.TRUE);
            Manager.getInstance().getCoreFactory().saveUserSettings();
            return true;
        }
        catch (Exception ex)
        {
            log.warn("Failed to save 'server.settings.changeable' setting.", ex);
            return false;
        }
    }

    /**
     * Resets the outcome so a command run twice never reports the earlier run's result;
     * resultMessage becomes empty, not null.
     */
    private void clearResult()
    {
        registered = false;
        resultCode = 0;
        resultMessage = "";
        accountLimit = 0;
    }

    public void execute()
    {
        clearResult();

        // Each optional group is added only when it has entries, so the remote side never receives
        // an empty "extra", "proxy" or "dialup" map.
        Map<String, Object> properties = new HashMap<String, Object>();
        if (!additionalInfo.isEmpty())
        {
            properties.put("extra", additionalInfo);
        }

        Map<String, String> proxy = convertProxyToMap(accountSettings.getProxy());
        if (!proxy.isEmpty())
        {
            properties.put("proxy", proxy);
        }

        Map<String, String> dialup = convertDialupToMap(accountSettings.getDialupSettings());
        if (!dialup.isEmpty())
        {
            properties.put("dialup", dialup);
        }


        // Cancelling is turned off for this runner, and its popup is placed relative to parent.
        RemoteTaskRunner runner = new RemoteTaskRunner()
            .setPopupLocation(parent)
            .setCancelAllowed(false);

        // Both branches pass the same seven arguments; only the remote method and the dialog title
        // differ.
        if (!reconnect)
        {
            runner.setDialogTitle(resource.getString("S_W_Creating_new_user"))
                    .setRemoteTaskStarter(new ExExpression<String>() {
                        public String invoke() throws Exception {
                            return RpcFacade.client(AccountXmlRpc.class).startCreateAccountTask(
                                spSettings.getAccountServerName(),
                                spSettings.getBackupGroupName(),
                                spSettings.getBackupGroupCreateKey(),
                                accountSettings.getAccountName(),
                                accountSettings.getPassword(),
                                accountSettings.getEncryptionKey(),
                                properties
                            );
                        }
                    });
        }
        else
        {
            runner.setDialogTitle(resource.getString("S_W_Verifying_user_settings"))
                    .setRemoteTaskStarter(new ExExpression<String>() {
                        public String invoke() throws Exception {
                            return RpcFacade.client(AccountXmlRpc.class).startReconnectAccountTask(
                                spSettings.getAccountServerName(),
                                spSettings.getBackupGroupName(),
                                spSettings.getBackupGroupCreateKey(),
                                accountSettings.getAccountName(),
                                accountSettings.getPassword(),
                                accountSettings.getEncryptionKey(),
                                properties
                            );
                        }
                    });
        }
        runner.setResultHandler(new TaskResultHandler()
        {
            public boolean handleSuccess(String trackingId, TaskSuccessResult result)
            {
                // A success result of any other type would throw ClassCastException here.
                ConnectAccountSuccess success = (ConnectAccountSuccess) result;
                registered = success.isAccountRegistered();
                accountLimit = success.getAccountLimit();
                // The flag and limit are recorded before the setting is saved, so they stay set
                // even when the save fails and false is returned.
                return saveSpEditableSetting();
            }

            public void handleError(String trackingId, TaskErrorResult error)
            {
                // Only this path sets resultCode, so it stays 0 after a success.
                resultCode = error.getExitCode();
                resultMessage = error.getMessage();
            }
        });

        runner.run();
    }

    public String toString()
    {
        return "CreateAccountCommand{" +
                "reconnect=" + reconnect +
                ", accountSettings=" + accountSettings +
                ", spSettings=" + spSettings +
                ", spSettingsEditable=" + spSettingsEditable +
                ", additionalInfo=" + additionalInfo +
                ", registered=" + registered +
                ", resultMessage='" + resultMessage + '\'' +
                ", resultCode=" + resultCode +
                ", accountLimit='" + accountLimit + '\'' +
                '}';
    }
}
