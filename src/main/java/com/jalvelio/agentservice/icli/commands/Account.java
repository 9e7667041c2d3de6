package com.jalvelio.agentservice.icli.commands;

import com.jalvelio.agentframework.account.AccountDetailsValidation;
import com.jalvelio.agentframework.account.AccountDetailsValidationResponse;
import com.jalvelio.agentframework.account.AccountI;
import com.jalvelio.agentframework.account.AccountSetting;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliDocBrief;
import com.jalvelio.agentframework.icli.IcliInput;
import com.jalvelio.agentframework.icli.IcliOutput;
import com.jalvelio.agentframework.icli.IcliUsage;
import com.jalvelio.agentframework.icli.IcliUsageExample;
import com.jalvelio.agentframework.index.IndexStore;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.account.AccountDetails;
import com.jalvelio.agentservice.account.ChangeAccountPasswordTask;
import com.jalvelio.agentservice.account.ChangeEncryptionKeyTask;
import com.jalvelio.agentservice.account.ConnectAccountTask;
import com.jalvelio.agentservice.account.DialupSettingsDao;
import com.jalvelio.agentservice.account.ReconnectAccountTask;
import com.jalvelio.agentservice.account.RetrieveSettingsTask;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.icli.helpers.IcliTasks;
import com.jalvelio.net.Server;
import com.jalvelio.util.NameValuePair;
import com.jalvelio.util.net.Proxy;
import com.jalvelio.util.setting.PlainPropertyStore;
import com.jalvelio.util.setting.PropertyStore;
import com.jalvelio.util.setting.PropertyStoreLoadException;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.jalvelio.util.stream.decoupled.SnappedDecoupledIOSettings;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The Account command contains the operations that are used to
 * retrieve and modify account information. This includes an account's name,
 * password, encryption key and backup limit.
 */
@IcliDocBrief("Operations pertaining to the backup account")
public class Account
{

    /**
     * Set only by execReconnect, for the length of its call to execCreate. It decides whether
     * execCreate builds a ReconnectAccountTask or a ConnectAccountTask.
     */
    private boolean reconnect = false;
    /**
     * Shared by create and reconnect. The optional extra settings path is the ninth token of the
     * split command line.
     */
    private static final String CREATE_RECREATE_USAGE = "<server> <group> <group key> <account name> <account password> <account key> [extra settings] \n"
            + "where extra settings is the path to a properties file containing the following fields: \n \n"
            + " proxy (values: true, if set then the following proxy properties need to be set)\n"
            + " proxy.type (values: HTTP or SOCKS) \n"
            + " proxy.host \n"
            + " proxy.port \n"
            + " proxy.username \n"
            + " proxy.password \n \n"
            + " dialup (values: true, if set then the following dialup properties need to be set)\n"
            + " dialup.connection\n"
            + " dialup.username\n"
            + " dialup.password\n \n"
            + " properties prepended with 'extra.' will be used as additional account information\n \n";

    private static final String CREATE_RECREATE_EXAMPLE = "as.storage.example:443 myGroupName myGroupKey accountName accountPassword accountKey";

    /**
     * Informations of the account:<br>
     * 1. Backup Account name<br>
     * 2. Backup Group Name<br>
     * 3. Account Server Host Name and Port<br>
     * 4. Backup Account Size Limit<br>
     * 5. Backup Account Registration Status<br>
     * 6. Backup Account GUID.
     *
     * @param i
     *            IcliInput used for retrieving any input the user entered
     * @param o
     *            IcliOutput used for outputting information back to the user
     * @throws IOException
     */
    @IcliDocBrief("Shows Account information")
    public void execInfo(IcliInput i, IcliOutput o, AccountI account, UserSettings settings) throws IOException
    {
        // Account Server Host Name and Port
        Properties props = PropertyStore.getDefaultsPropertyStore().getProperties();
        // Any exception while parsing this property prints N/A for both host and port, so the rest
        // of the listing is still shown.
        String nameServer = props.getProperty("SSL_SERVER");
        try {
            Server server = new Server(nameServer);
            o.writeNvpLine("Account Server Host", server.getName());
            o.writeNvpLine("Account Server Port", server.getPort());
        } catch (Exception e) {
            // server property is invalid or does not exist
            o.writeNvpLine("Account Server Host", "N/A");
            o.writeNvpLine("Account Server Port", "N/A");
        }

        // Group name and group create key come from the defaults store above; account name, GUID,
        // status and offline flag come from the account's own settings.
        Properties as = account.getSettings();

        // Group Name
        o.writeNvpLine("Group Name", props.getProperty("GROUP_NAME", ""));

        // Backup Account name
        o.writeNvpLine("Account Name", as.getProperty(AccountSetting.ACCOUNT_NAME.getPropertyCode(), "N/A"));
        o.writeNvpLine("Account GUID", as.getProperty(AccountSetting.ACCOUNT_GUID.getPropertyCode(), "N/A"));
        o.writeNvpLine("Group Create Key", props.getProperty("CREATE_KEY", ""));

        // Backup Account Size Limit
        if (settings.containsKey(UserSetting.BACKUP_ACCOUNT_LIMIT.getKey())) {
            // The limit is printed as a whole number followed by " MB", and only when the key is
            // present in the user settings.
            o.writeNvpLine("Backup Account Limit", UserSetting.BACKUP_ACCOUNT_LIMIT.getValue(settings, Integer.class)
                    + " MB");
        } else {
            o.writeNvpLine("Backup Account Limit", "N/A");
        }

        // Only the exact, case-sensitive value "registered" prints Yes; a missing status or any
        // other value prints No.
        String stat = as.getProperty("userstatus", null);
        // Backup Account Registration Status
        o.writeNvpLine("Registered", (stat != null && stat.equals("registered")) ? "Yes" : "No");

        // Offline AS Status
        o.writeNvpLine("Allow Offline AS", as.getProperty(AccountSetting.ALLOW_OFFLINE_AS.getPropertyCode(), "false").equalsIgnoreCase("true") ? "Yes" : "No");
    }

    /**
     * Changes the account's password by the new password supplied by user
     * 
     * @param i
     *            IcliInput used for retrieving any input the user entered
     * @param o
     *            IcliOutput used for outputting information back to the user
     * @param executor
     *            TaskExecutor used for executing a ChangeAccountPasswordTask
     * @param account
     *            The Account whose password is to be changed
     * @throws IOException
     */
    @IcliDocBrief("Changes the account password")
    @IcliUsage("<old password> <new password>")
    @IcliUsageExample("oldPassword newPassword")
    public void execPassword(IcliInput i, IcliOutput o, TaskExecutor executor, AccountI account) throws IOException
    {
        List<String> args = i.getArgs();

        // Exactly two arguments are required; more or fewer are rejected before any setting is
        // read.
        if (args.size() != 2) {
            o.writeErrorLine("Incorrect usage. Please specify an old and a new password");
            return;
        }

        Properties as = account.getSettings();
        String oldPass = as.getProperty(AccountSetting.PASSWORD.getPropertyCode());
        // The old password is checked against the stored one before the new one is validated. If
        // no password is stored, equals returns false and every attempt is refused.
        if (!args.get(0).equals(oldPass)) {
            o.writeErrorLine("Incorrect password.");
            return;
        }

        String newPass = args.get(1);
        AccountDetailsValidationResponse response = AccountDetailsValidation.validateAccountPassword(newPass);
        switch (response) {
        case VALIDATED:
            // At this point oldPass equals the first argument, so the stored value is what goes to
            // the task.
            ChangeAccountPasswordTask task = new ChangeAccountPasswordTask(oldPass, newPass);
            IcliTasks.executeTask(o, executor, task);
            break;
        default:
            o.writeErrorLine(response.getMessage());
            break;
        }
    }

    /**
     * Changes the account's encryption key by the new key supplied by user
     * 
     * @param i
     *            IcliInput used for retrieving any input the user entered
     * @param o
     *            IcliOutput used for outputting information back to the user
     * @param executor
     *            TaskExecutor used for executing a ChangeEncryptionKeyTask
     * @param account
     *            The Account whose encryption key is to be changed
     * @throws IOException
     */
    @IcliDocBrief("Changes the account encryption key (the new key must conform to encryption key standards)")
    @IcliUsage("<old encryption key> <new encryption key>")
    @IcliUsageExample("oldEncryptionKey newEncryptionKey")
    public void execKey(IcliInput i, IcliOutput o, TaskExecutor executor, AccountI account) throws IOException
    {
        List<String> args = i.getArgs();

        Properties as = account.getSettings();
        String oldKey = as.getProperty(AccountSetting.KEY.getPropertyCode());
        // The count is checked before the key comparison so that get(0) and get(1) are always in
        // range. Unlike execPassword, extra arguments beyond two are accepted and ignored.
        if (args.size() <= 1) {
            o.writeErrorLine("Incorrect usage");
            return;
        } else if (!args.get(0).equals(oldKey)) {
            o.writeErrorLine("Incorrect key");
            return;
        }
        // Check if the new key conforms to standards
        String newKey = args.get(1);
        AccountDetailsValidationResponse response = AccountDetailsValidation.validateAccountKey(newKey);
        switch (response) {
        case VALIDATED:
            ChangeEncryptionKeyTask task = new ChangeEncryptionKeyTask(oldKey, newKey);
            IcliTasks.executeTask(o, executor, task);
            break;
        default:
            o.writeErrorLine(response.getMessage());
            break;
        }
    }

    /**
     * Updates the account's settings from the storage platform.
     * 
     * @param i
     *            IcliInput used for retrieving any input the user entered
     * @param o
     *            IcliOutput used for outputting information back to the user
     * @param taskExecutor
     *            TaskExecutor used for executing a RetrieveSettingsTask
     * @param account
     *            The Account to be updated
     * @throws IOException
     * @throws InterruptedException
     */
    @IcliDocBrief("Connects to the storage platform to update account settings")
    public void execUpdate(IcliInput i, IcliOutput o, TaskExecutor taskExecutor, AccountI account)
            throws IOException, InterruptedException
    {
        Properties as = account.getSettings();
        // Uses the stored password rather than anything the user typed, so arguments to this
        // command are ignored.
        RetrieveSettingsTask task = new RetrieveSettingsTask(as.getProperty(AccountSetting.PASSWORD.getPropertyCode()),
                BackupCoreFactory.getUserSettingsManager());
        IcliTasks.executeTask(o, taskExecutor, task);
    }

    /**
     * Creates a new account using the settings supplied by user
     * 
     * @param i
     *            IcliInput used for retrieving any input the user entered
     * @param o
     *            IcliOutput used for outputting information back to the user
     * @param executor
     *            TaskExecutor used for executing either a ReconnectAccountTask
     *            or a ConnectAccountTask
     * @throws IOException
     */
    @IcliDocBrief("Creates a new account with the specified Storage Platform")
    @IcliUsage(CREATE_RECREATE_USAGE)
    @IcliUsageExample(CREATE_RECREATE_EXAMPLE)
    public void execCreate(IcliInput i, IcliOutput o, TaskExecutor executor) throws IOException
    {
        // The usage parameters start at index 2 of the split line. Eight tokens give the six
        // required values, and a ninth adds the settings file path.
        String[] args = i.getSplittedLine();
        if (args.length < 8 || args.length > 9) {
            o.writeErrorLine("Please see command usage");
            return;
        }

        String serverName = args[2];
        String group = args[3];
        String groupKey = args[4];
        String accountName = args[5];
        String password = args[6];
        String key = args[7];

        // All six values are validated before the optional settings file is read, so an invalid
        // value never touches the file.
        AccountDetailsValidationResponse response = AccountDetailsValidation.validate(serverName, group, groupKey,
                accountName, password, key);
        Properties prop;
        switch (response) {
        case VALIDATED:
            Path path = args.length == 9 ? Paths.get(args[8]) : null;

            Proxy proxy = null;
            DialupSettingsDao dialup = null;
            Iterable<NameValuePair<String, String>> extraInfo = null;
            if (path != null) {
                try {
                    // On a load failure the message is printed and the exception is rethrown, so
                    // no task is created.
                    PropertyStore store = new PlainPropertyStore(path, new Properties(), "[accountsettings]");
                    prop = store.getProperties();
                } catch (PropertyStoreLoadException e) {
                    o.writeErrorLine(e.getMessage());
                    throw e;
                }

                // These parsers throw IllegalArgumentException when a proxy or dialup section is
                // incomplete. That exception leaves the command without creating a task.
                proxy = parseProxy(prop);
                dialup = parseDialup(prop);
                extraInfo = parseAdditionalInfo(prop);
            }

            AccountDetails input = new AccountDetails();
            input.setAccountServerAddress(serverName);
            input.setAccountName(accountName);
            input.setBackupGroupName(group);
            input.setBackupGroupCreateKey(groupKey);
            input.setEncryptionKey(key);
            input.setAccountPassword(password);
            // parseProxy already returns an empty Proxy when the file has no proxy key; this check
            // covers the case where no file was given.
            input.setProxy(proxy == null ? new Proxy() : proxy);
            // Dialup settings and extra info stay null when no file is given or the file lacks
            // those entries.
            input.setDialUpSettings(dialup);
            input.setAdditionalInfo(extraInfo);

            UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings();
            DecoupledStreamProvider decoupledStreamProvider = new DecoupledStreamProvider(
                    new SnappedDecoupledIOSettings(userSettings));
            // Only the reconnect task takes the stream provider and the index store; the connect
            // task needs just the backup set manager and the details.
            Task task = reconnect
                    ? new ReconnectAccountTask(Manager.getInstance().getBackupSetManager(), decoupledStreamProvider,
                            Manager.getInstance().get(IndexStore.class), input)
                    : new ConnectAccountTask(Manager.getInstance().getBackupSetManager(), input);
            IcliTasks.executeTask(o, executor, task);
            break;
        default:
            o.writeErrorLine(response.getMessage());
            break;
        }

    }

    /**
     * Connects to an existing account
     * 
     * @param i
     *            IcliInput used for retrieving any input the user entered
     * @param o
     *            IcliOutput used for outputting information back to the user
     * @param e
     *            TaskExecutor used for the creating of a reconnect account
     * @throws IOException
     */
    @IcliDocBrief("Reconnects to an existing account on the specified Storage Platform")
    @IcliUsage(CREATE_RECREATE_USAGE)
    @IcliUsageExample(CREATE_RECREATE_EXAMPLE)
    public void execReconnect(IcliInput i, IcliOutput o, TaskExecutor e) throws IOException
    {
        // The finally block clears the flag even when execCreate throws, so a failed reconnect
        // cannot turn later creates into reconnects.
        this.reconnect = true;
        try {
            execCreate(i, o, e);
        } finally {
            this.reconnect = false;
        }
    }

    /**
     * The mere presence of the "proxy" key enables it; its value is never read, so "proxy=false"
     * still requires type and host.
     */
    private Proxy parseProxy(Properties properties)
    {
        if (properties.containsKey("proxy")) {
            if (!properties.containsKey("proxy.type")) {
                throw new IllegalArgumentException("type required");
            } else if (!properties.containsKey("proxy.host")) {
                throw new IllegalArgumentException("host required");
            } else {
                String proxyType = properties.getProperty("proxy.type");
                Proxy.Type type;
                // The type is matched without regard to case, so "http" and "Socks" are both
                // accepted.
                if (proxyType.equalsIgnoreCase("HTTP"))
                    type = Proxy.Type.HTTP;
                else if (proxyType.equalsIgnoreCase("SOCKS"))
                    type = Proxy.Type.SOCKS;
                else
                    throw new IllegalArgumentException("Invalid Proxy type");

                String proxyHost = properties.getProperty("proxy.host");
                int proxyPort;
                if (properties.containsKey("proxy.port")) {
                    // A non-numeric port throws NumberFormatException, which is an
                    // IllegalArgumentException. When the key is absent the port is 1080 for either
                    // type.
                    proxyPort = Integer.parseInt(properties.getProperty("proxy.port"));
                } else {
                    proxyPort = 1080;
                }
                // Username and password are optional and are passed as null when absent.
                String proxyUser = properties.getProperty("proxy.username");
                String proxyPass = properties.getProperty("proxy.password");

                try {
                    return new Proxy(type, proxyHost, proxyPort, proxyUser, proxyPass);
                } catch (URISyntaxException ex) {
                    // The URISyntaxException is wrapped so that every proxy error reaches the
                    // caller as an IllegalArgumentException.
                    throw new IllegalArgumentException("proxy", ex);
                }
            }
        } else {
            return new Proxy();
        }
    }

    private DialupSettingsDao parseDialup(Properties properties)
    {
        // As with the proxy, the key's presence alone enables dialup, and then all three sub-keys
        // are required.
        if (properties.containsKey("dialup")) {
            if (!properties.containsKey("dialup.connection")) {
                throw new IllegalArgumentException("connection required");
            } else if (!properties.containsKey("dialup.username")) {
                throw new IllegalArgumentException("username required");
            } else if (!properties.containsKey("dialup.password")) {
                throw new IllegalArgumentException("password required");
            } else {

                String connection = properties.getProperty("dialup.connection");
                String username = properties.getProperty("dialup.username");
                String password = properties.getProperty("dialup.password");

                return new DialupSettingsDao(connection, username, password);
            }
        } else {
            // Null means no dialup settings, which execCreate passes on unchanged.
            return null;
        }
    }

    private Iterable<NameValuePair<String, String>> parseAdditionalInfo(Properties properties)
    {
        List<NameValuePair<String, String>> extra = new ArrayList<>();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String key = (String)entry.getKey();
            // The match is anywhere in the key, and the name kept is everything after the first
            // dot. For example "extra.site" gives "site", "extra.a.b" gives "a.b", and
            // "my.extra.x" gives "extra.x".
            if (key.contains("extra.")) {
                extra.add(new NameValuePair<String, String>(key.substring(key.indexOf(".") + 1),
                        (String)entry.getValue()));
            }
        }

        // An empty result becomes null, the same value used when no settings file is given.
        return (extra.size() == 0) ? null : extra;
    }

}
