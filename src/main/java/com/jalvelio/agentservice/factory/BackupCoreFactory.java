/*
 * Acts as a static service locator for the backup agent, handing out shared settings, account
 * connection properties, RPC clients, indexers, filter and GUI settings, most of them created
 * lazily and cached in static fields. At class load the static block builds the application
 * descriptor manager, obtains a CoreFactory proxy from StaticProxy for this class, and registers
 * it with Manager. Account properties and application defaults are re-read whenever their backing
 * file's modification time differs from the time they were last read. The run context decides
 * where services come from: foreground code reaches the service over local RPC, while the service
 * itself uses in-process objects. setupDone must run in a foreground context before
 * getLocalRpcClientFactory, or that call throws IllegalStateException.
 */
package com.jalvelio.agentservice.factory;

import com.jalvelio.agentframework.backup.BackupEventDispatcher;
import com.jalvelio.agentframework.backupthrottle.ThrottleModel;
import com.jalvelio.agentframework.core.AppGlobals;
import com.jalvelio.agentframework.core.CoreFactory;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.core.MutableRunContextProvider;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.core.RunContextProviderImpl;
import com.jalvelio.agentframework.defaultsettings.AppDefaults;
import com.jalvelio.agentframework.defaultsettings.AppDefaultsI;
import com.jalvelio.agentframework.gui.GuiSettings;
import com.jalvelio.agentframework.gui.backupselectiontree.SelectionFileSetI;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.index.IndexModelProvider;
import com.jalvelio.agentframework.index.indexing.SelectionIndexerI;
import com.jalvelio.agentframework.localcomms.MainRpcServices;
import com.jalvelio.agentframework.os.dialup.DialupManager;
import com.jalvelio.agentframework.os.dialup.DialupManagerI;
import com.jalvelio.agentframework.plugin.PluginCatalogue;
import com.jalvelio.agentframework.rez.ApplicationFilesImpl;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.rpc.RpcClientFactory;
import com.jalvelio.agentframework.rpc.RpcException;
import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.rpc.RpcListener;
import com.jalvelio.agentframework.rpc.RpcUtils;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.settings.UserSettingsManager;
import com.jalvelio.agentframework.spcomms.LbpEventListener;
import com.jalvelio.agentframework.spcomms.SpConnectionFactory;
import com.jalvelio.agentframework.spcomms.SpConnectionI;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.ServiceImpl;
import com.jalvelio.agentservice.account.AccountUtils;
import com.jalvelio.agentservice.backup.BackupEventDispatcherImpl;
import com.jalvelio.agentservice.backup.indexing.AdvancedSelectionIndexer;
import com.jalvelio.agentservice.backup.indexing.DefaultSelectionIndexer;
import com.jalvelio.agentservice.backup.payloadcreation.ResourceExtraDataProvider;
import com.jalvelio.agentservice.cache.FileCacheImpl;
import com.jalvelio.agentservice.changejournal.ChangeJournalFacade;
import com.jalvelio.agentservice.collector.BackupTreeService;
import com.jalvelio.agentservice.indexdb.sqlite.IndexDatabaseSettings;
import com.jalvelio.agentservice.indexdb.sqlite.Sqlite2IndexModelProvider;
import com.jalvelio.agentservice.plugin.PluginsManager;
import com.jalvelio.agentservice.selections.FilterManager;
import com.jalvelio.agentservice.selections.FilterManagerLocal;
import com.jalvelio.agentservice.settings.AbstractUserSettings;
import com.jalvelio.agentservice.settings.UserSettingsServiceImpl;
import com.jalvelio.agentservice.spcomms.SpConnectionBuilder;
import com.jalvelio.agentservice.spcomms.SpConnectionBuilderImpl;
import com.jalvelio.agentservice.spcomms.SpConnectionFactoryImpl;
import com.jalvelio.agentservice.spcomms.SpConnectionThread;
import com.jalvelio.agentservice.spcomms.SpRequestType;
import com.jalvelio.agentservice.util.ApplicationDescriptorManager;
import com.jalvelio.util.StaticProxy;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.net.SocketAddress;
import com.jalvelio.util.os.DefaultOSUtils;
import com.jalvelio.util.os.NetwareUtils;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.os.OsUtils;
import com.jalvelio.util.os.Win32Utils;
import com.jalvelio.util.setting.PropertyStore;
import com.jalvelio.util.stream.decoupled.BasicDecoupledIOSettings;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.jalvelio.util.type.Cast;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class BackupCoreFactory {
    /**
     * CoreFactory view of this class, obtained from StaticProxy for BackupCoreFactory and the
     * CoreFactory interface in the static block.
     */
    private static final CoreFactory instance;

    /**
     * Cached connection properties, and the connection file's lastModified value at the time they
     * were read or saved; both are read and written under lock.
     */
    private static Properties accountSettings;
    private static long accountSettingsDate;
    private static final PluginsManager pluginsManager = new PluginsManager();
    private static final ApplicationDescriptorManager applicationDescriptorManager;
    private static final MutableRunContextProvider runContextProvider = new RunContextProviderImpl();
    private static final UserSettingsManager userSettingsManager = new UserSettingsManagerImpl(runContextProvider);
    /**
     * Set by setDBPassword and passed to AccountUtils when account settings are saved.
     */
    private static String dbpassword;
    /**
     * Cached defaults, and the defaults file's lastModified value when they were created;
     * getDefaults rebuilds them when the two no longer match.
     */
    private static AppDefaultsI defaults;
    private static long defaultsDate;
    private static FilterManagerLocal filterManager;
    /**
     * Wrapped with Collections.synchronizedList so that add and remove calls from different
     * threads don't interleave; being a List, it keeps duplicate registrations.
     */
    private static final List<LbpEventListener> lbpListenerList = Collections.synchronizedList(new ArrayList<LbpEventListener>());
    /**
     * Guards the account settings cache and its timestamp across load and save.
     */
    private static Object lock = new Object();
    private static Logger log = Logger.getLogger(BackupCoreFactory.class);
    private static SelectionFileSetI selectionSet;
    private static OsUtils osUtils;
    private static SocketAddress localRpcAddress;
    private static RpcClientFactory localRpcClientFactory;
    private static MainRpcServices rpcServices;
    private static SelectionTreeI backupTreeService;
    private static GuiSettings guiSettings;
    private static final BackupEventDispatcher backupEventDispatcher = new BackupEventDispatcherImpl();

    static {
        // The descriptor name is the localized B_5_NAME string followed directly by the
        // application version.
        applicationDescriptorManager =
                new ApplicationDescriptorManager(Shortcuts.$S("B_5_NAME") + AppGlobals.APPVERSION, pluginsManager);
        instance = (CoreFactory) StaticProxy.getInstance(BackupCoreFactory.class, CoreFactory.class, true);
        // From here on, Manager callers reach this class's static methods through the CoreFactory
        // interface.
        Manager.getInstance().setCoreFactory(instance);
    }

    /**
     * Never instantiated; every member is static.
     */
    private BackupCoreFactory() {

    }

    public static final BackupEventDispatcher getBackupEventDispatcher() {
        return backupEventDispatcher;
    }

    public static final UserSettingsManager getUserSettingsManager() {
        return userSettingsManager;
    }

    public static final UserSettings getUserSettings() {
        return userSettingsManager.getUserSettings();
    }

    public static final void saveUserSettings() throws IOException {
        userSettingsManager.saveUserSettings();
    }

    public static final void addLBPEventListener(LbpEventListener listener) {
        // Adding the same listener twice stores it twice.
        lbpListenerList.add(listener);
    }

    /**
     * Adds an <code>RpcListener</code> for RPC events.
     * @deprecated use {@link Manager#addRpcListener(com.jalvelio.agentframework.rpc.RpcListener)}
     */
    @Deprecated
    public static final void addRpcListener(RpcListener listener) {
        Manager.getInstance().addRpcListener(listener);
    }

    /**
     * Removes an <code>RpcListener</code> for RPC events.
     * @deprecated use {@link Manager#removeRpcListener(com.jalvelio.agentframework.rpc.RpcListener)}
     */
    @Deprecated
    public static final void removeRpcListener(RpcListener listener) {
        Manager.getInstance().removeRpcListener(listener);
    }

    public static final Properties getAccountSettings() {
        // Holding lock makes the staleness check, the reload and the timestamp update one step
        // relative to saveAccountSettings.
        synchronized (lock) {
            File accountsFile = Files.getFile(Files.CONNECTION_FILE);
            // Reloads on first use, or when the connection file was rewritten since the last read
            // or save. For example, another process writes the file, its lastModified changes, and
            // the next call reads it again.
            if (accountSettings == null || accountSettingsDate != accountsFile.lastModified()) {
                String key = "CONNECTION_STORE_KEY_PLACEHOLDER";
                accountSettings = loadConProperties(key);
                accountSettingsDate = accountsFile.lastModified();
            }
        }
        // Callers share this one Properties object, so their edits stay in the cache and are
        // written by the no-argument saveAccountSettings.
        return accountSettings;
    }

    public static final SpConnectionI getBackupClient() throws InstantiationException, IllegalAccessException {
        // Each call builds a new connection from the shared client factory and the current account
        // properties, tagged as a Backup request.
        SpConnectionBuilder builder = new SpConnectionBuilderImpl(getClientFactory(), getAccountSettings());
        builder.setRequestType(SpRequestType.Backup);
        return builder.build();
    }

    public static RunContextI getContext() {
        return runContextProvider.getContext();
    }

    public static void setContext(RunContextI aContext) {
        runContextProvider.setContext(aContext);
    }

    public static MainRpcServices getRpcServices() throws RpcException, IOException {
        // Created once and then reused for the rest of the process.
        if (rpcServices == null) {
            // Foreground code connects to the service's RPC server on the loopback address, using
            // the port from user settings and the credentials stored in the account properties.
            // Any other context takes the services straight from the in-process ServiceImpl.
            if (Manager.getInstance().getContext().isForeground()) {
                UserSettings userSettings = userSettingsManager.getUserSettings();
                int port = UserSetting.SERVICE_RPC_SERVER_LOCALHOST_PORT.getInt(userSettings);
                String bindAddr = "127.0.0.1";
                Properties con = getAccountSettings();
                String username = (String) con.get("suser");
                String password = (String) con.get("spass");
                String key = (String) con.get("skey");
                InetAddress host = InetAddress.getByName(bindAddr);
                // The credential passed to the client factory is the password and key joined by a
                // colon. For example, spass "abc" and skey "k1" give "abc:k1".
                rpcServices = RpcFacade.getInstance(port).
                        getClientFactory(host, username, password + ":" + key).getInstance(MainRpcServices.class, "service");
            } else {
                rpcServices = ServiceImpl.getInstance().getRpcServices();
            }
        }
        return rpcServices;
    }

    public static DialupManagerI getDialupManager() {
        return DialupManager.getInstance();
    }

    public static final AppDefaultsI getDefaults() {
        File defaultsFile = Files.getFile(Files.DEFAULTS_FILE);
        // Uses the same timestamp check as getAccountSettings, but without taking a lock.
        if (defaults == null || defaultsDate != defaultsFile.lastModified()) {
            defaults = new AppDefaults();
            defaultsDate = defaultsFile.lastModified();
        }
        return defaults;
    }

    /**
     * Returns a selection indexer for the given backup set, using the advanced
     * indexer when the change journal is enabled.
     * @param backupSet
     * @param resourceExtraDataProvider
     */
    public static final SelectionIndexerI getSelectionIndexer(BackupSetI backupSet,
                                                              ResourceExtraDataProvider resourceExtraDataProvider) {
        SelectionIndexerI result;
        // An enabled change journal selects the advanced indexer; otherwise the default indexer is
        // used.
        if (ChangeJournalFacade.isChangeJournalEnabled()) {
            result = new AdvancedSelectionIndexer(backupSet, resourceExtraDataProvider);
        } else {
            result = new DefaultSelectionIndexer(backupSet, resourceExtraDataProvider);
        }
        // Whichever indexer is chosen gets the shared filter manager, which is created on first
        // use.
        result.setFilterManager(getFilterManager());
        return result;
    }

    public static FilterManagerI getFilterManager() {
        // Created on the first call; every later call returns the same local filter manager.
        if (filterManager == null) {
            filterManager = FilterManager.createLocal();
        }
        return filterManager;
    }

    public static IndexModel getIndexModel() {
        UserSettings userSettings = userSettingsManager.getUserSettings();
        // Each call builds a new provider from the current user settings. The index database
        // settings and the decoupled stream settings both read from that same settings object.
        IndexModelProvider provider = new Sqlite2IndexModelProvider(new ApplicationFilesImpl(),
                new IndexDatabaseSettings(userSettings),
                new DecoupledStreamProvider(new BasicDecoupledIOSettings(userSettings)));
        return provider.getIndexModel();
    }

    public static final SelectionFileSetI getSelectionSet() {
        // Null until setupFactory has been called.
        return selectionSet;
    }

    /**
     * Gets an instance of the given type, which must be an interface, using the given
     * service name to look up the server instance.
     *
     * @param intf        Interface to implement( Interface must be annotated as an RPC interface )
     * @param serviceName
     */
    @Deprecated
    public static <T> T getLocalRpcClient(Class<T> intf, String serviceName) {
        // RPC client proxies implement the requested type, so only interfaces are accepted.
        if (!intf.isInterface()) {
            throw new IllegalArgumentException("Supplied class must be an interface.");
        }
        T originalProxy;
        try {
            // First tries the named service through the local RPC instance. On RpcException or
            // IOException it logs and falls back to the factory created by setupDone, which throws
            // IllegalStateException if that factory was never set.
            originalProxy = RpcFacade.getLocalInstance().getLocalClientFactory().getInstance(intf, serviceName);
        } catch (RpcException e) {
            log.error("Could not get RPC client on port " + RpcFacade.getDefaultLocalRpcPort() + ". Trying default", e);
            originalProxy = getLocalRpcClientFactory().getInstance(intf, serviceName);
        } catch (IOException e) {
            log.error("Could not get RPC client on port " + RpcFacade.getDefaultLocalRpcPort() + ". Trying default", e);
            originalProxy = getLocalRpcClientFactory().getInstance(intf, serviceName);
        }
        // Wraps the proxy through RpcUtils.getMonitoredRpcClient before returning it.
        return RpcUtils.getMonitoredRpcClient(intf, originalProxy);
    }

    /**
     * Gets an instance of the given type, which must be an interface, from the
     * local RPC server.
     */
    public static <T> T getLocalRpcClient(Class<T> intf) throws RpcException, IOException {
        if (!intf.isInterface()) {
            throw new IllegalArgumentException("Supplied class must be an interface.");
        }
        // Connects to the port read from the user property store, with null credentials and the
        // flag set to false.
        T originalProxy = RpcFacade.getLocalClientInstance(getLocalRpcPort(PropertyStore.getUserPropertyStore()), null, null, false).getInstance(intf);
        return RpcUtils.getMonitoredRpcClient(intf, originalProxy);
    }

    private static int getLocalRpcPort(PropertyStore propertyStore) {
        Properties props = propertyStore.getPropertiesOrDefaults();
        // A missing property falls back to the text "9092". A value of "0" or a negative value
        // parses, fails the > 0 test and also yields 9092. So the method never returns 0 or less,
        // but text that is not a number throws NumberFormatException.
        String propertyText = props.getProperty(UserSetting.SERVICE_RPC_SERVER_LOCALHOST_PORT.getKey(), Integer.toString(9092));
        int result = Integer.parseInt(propertyText);
        return result > 0 ? result : 9092;
    }

    private static String getLocalHostAddress() {
        try {
            // If the local host name can't be resolved, the loopback literal is returned instead.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            log.error("Could not determine local host address");
            return "127.0.0.1";
        }
    }

    public static SocketAddress getLocalRpcAddress() {
        if (localRpcAddress == null) {
            // Anonymous address that resolves its host and port on first access and caches them. A
            // port of 0 means "not read yet"; getLocalRpcPort never returns 0, so the port is read
            // only once.
            localRpcAddress = new SocketAddress() {
                private String host;
                private int port;

                public String getHost() {
                    if (host == null) {
                        host = getLocalHostAddress();
                    }
                    return host;
                }

                public int getPort() {
                    if (port == 0) {
                        port = getLocalRpcPort(PropertyStore.getUserPropertyStore());
                    }
                    return port;
                }
            };
        }
        return localRpcAddress;
    }

    public static SocketAddress getCoreServicesRpcAddress() {
        // Shares localRpcAddress with getLocalRpcAddress, so whichever method runs first creates
        // the object that both methods return. This variant resolves its host and port when it is
        // created.
        if (localRpcAddress == null) {
            localRpcAddress = new SocketAddress() {
                private final String host = getLocalHostAddress();
                private final int port = getLocalRpcPort(PropertyStore.getUserPropertyStore());

                public String getHost() {
                    return host;
                }

                public int getPort() {
                    return port;
                }
            };
        }
        return localRpcAddress;
    }

    public static Thread createClientThread(SpConnectionI backupClient, com.jalvelio.agentframework.logging.Logger logger, int command) {
        // Wraps the connection, logger and command code in an SpConnectionThread; the overload
        // below also passes a data payload.
        return new SpConnectionThread(backupClient, logger, command);
    }

    public static Thread createClientThread(SpConnectionI backupClient, com.jalvelio.agentframework.logging.Logger logger, int command, byte[] data) {
        return new SpConnectionThread(backupClient, logger, command, data);
    }

    public static Map<String, UserSetting> getOptions() {
        // Each call returns a new OptionMap over the manager's live settings.
        return new OptionMap(userSettingsManager);
    }

    public static RpcClientFactory getLocalRpcClientFactory() {
        if (localRpcClientFactory == null) {
            // Only setupDone assigns this factory, and only in a foreground context.
            throw new IllegalStateException("RPC Client factory not initialised");
        }
        return localRpcClientFactory;
    }

    public static final void removeLBPEventListener(LbpEventListener listener) {
        // Removes one occurrence of the listener.
        lbpListenerList.remove(listener);
    }

    public static final void saveAccountSettings() {
        synchronized (lock) {
            log.debug("Saving account settings");
            // Writes the cached properties using the database password. The file's new timestamp
            // is recorded next, so the following getAccountSettings call doesn't re-read the file
            // it just wrote.
            AccountUtils.saveConProperties(accountSettings, dbpassword);
            File accountsFile = Files.getFile(Files.CONNECTION_FILE);
            accountSettingsDate = accountsFile.lastModified();
        }
    }

    public static void saveAccountSettings(Properties settings) {
        if (settings == null) {
            throw new IllegalArgumentException("Settings must be specified");
        }
        synchronized (lock) {
            // The replacement and the save happen under the same lock. Java monitors are
            // reentrant, so the nested synchronized block in saveAccountSettings() does not block.
            accountSettings = settings;
            saveAccountSettings();
        }
    }

    /**
     * Synchronized on the class. Chooses the implementation from OperatingSystem.local(): Windows,
     * NetWare, or the default for every other system.
     */
    public static synchronized OsUtils getOSUtils() {
        if (osUtils == null) {
            switch (OperatingSystem.local()) {
                case WINDOWS:
                    return new Win32Utils();

                case NETWARE:
                    return new NetwareUtils();

                default:
                    return new DefaultOSUtils();

            }
        }
        return osUtils;
    }

    public static final void setDBPassword(String password) {
        dbpassword = password;
        // The password's bytes, in the platform default charset, become the file cache key. A null
        // password throws NullPointerException here after the field is set.
        FileCacheImpl.setCacheKey(dbpassword.getBytes());
    }

    public static void setupFactory(SelectionFileSetI set) {
        selectionSet = set;
    }

    private static Properties loadConProperties(String dbpass) {
        // The property store is opened with the given key. Any exception while reading falls back
        // to the store's default properties instead of being passed to the caller.
        PropertyStore propertyStore = PropertyStore.getConnectionPropertyStore(dbpass);
        try {
            return propertyStore.getProperties();
        } catch (Exception e) {
            return propertyStore.getDefaultProperties();
        }
    }

    public static final synchronized ThrottleModel getBackupThrottleModel() {
        ThrottleModel result = new ThrottleModel();
        UserSettings userSettings = userSettingsManager.getUserSettings();
        // The profiled limit is used only when the transfer limit is profiled and the limit switch
        // is on. Otherwise the new model takes its values from the full settings. Each call
        // returns a new model.
        if (UserSetting.CONNECTION_TX_LIMIT.isProfiled(userSettings) && UserSetting.CONNECTION_TX_LIMIT_ON.getBoolean(userSettings)) {
            result.setProfiledLimit(UserSetting.CONNECTION_TX_LIMIT.getInt(userSettings));
        } else {
            result.update(userSettings);
        }
        return result;
    }

    public static final void setupDone() throws RpcException, IOException {
        // Outside a foreground context nothing is built, and getLocalRpcClientFactory keeps
        // throwing.
        if (getContext().isForeground()) {
            // Reads the port directly from the user and profiled property stores rather than
            // through the settings manager; the manager is reset once the factory exists.
            AbstractUserSettings settings = new UserSettingsServiceImpl(PropertyStore.getUserPropertyStore(), PropertyStore.getProfiledUserPropertyStore());
            int port = UserSetting.SERVICE_RPC_SERVER_LOCALHOST_PORT.getInt(settings);
            Properties con = getAccountSettings();
            String username = (String) con.get("suser");
            String password = (String) con.get("spass");
            String key = (String) con.get("skey");

            localRpcClientFactory = RpcFacade.getInstance(port).
                    getClientFactory(InetAddress.getLocalHost(), username, password + ':' + key);
            userSettingsManager.reset();
        }
    }

    public static boolean isRegisteredUser() {
        Properties props = getAccountSettings();
        String status = Cast.cast(props.get("userstatus"), String.class);
        // Only the exact, case-sensitive text "registered" counts; a missing status means not
        // registered.
        if (status != null && status.equals("registered")) {
            return true;
        }
        return false;
    }

    public static boolean isDisplayAdvert() {
        Properties props = getAccountSettings();
        String flag = Cast.cast(props.get("displayadvert"), String.class);
        // A missing or blank flag means false. Otherwise only the untrimmed exact "on" is true: "
        // on " passes the blank test but fails equals("on").
        if (flag != null && flag.trim().length() != 0) {
            return flag.equals("on");
        }
        return false;
    }

    public static String getDisplayAdvertUrl() {
        Properties props = getAccountSettings();
        String url = Cast.cast(props.get("adverturl"), String.class);
        if (url == null || url.trim().length() == 0) {
            // A missing or blank URL falls back to the relative file URL backpage.html.
            url = "file:backpage.html";
        }
        return url;
    }

    public static boolean isDisplayableVolume(String path) {
        return FileUtils.isDisplayableDrive(path);
    }

    public static SelectionTreeI getBackupTreeService() throws RpcException, IOException {
        if (backupTreeService == null) {
            // Inside the service the in-process tree is used; any other context gets an RPC proxy
            // for the "BackupTree" service. The result is cached after the first call.
            if (getContext().isService()) {
                backupTreeService = BackupTreeService.getInstance();
            } else {
                backupTreeService = RpcFacade.getLocalInstance().getLocalClientFactory().getInstance(SelectionTreeI.class, "BackupTree");
            }
        }
        return backupTreeService;
    }

    public static GuiSettings getGUISettings() {
        if (guiSettings == null) {
            try {
                // Reads the GUI settings with Java deserialization. Any exception, such as a
                // missing file or an incompatible class, gives a fresh GuiSettings instead.
                ObjectInputStream oi = new ObjectInputStream(new FileInputStream(Files.getFile(Files.LB_SETTINGS_FILE)));
                guiSettings = (GuiSettings) oi.readObject();
                oi.close();
            } catch (Exception e) {
                guiSettings = new GuiSettings();
            }
            // Settings without a stored search dialog size get 700 by 500, whether they were
            // loaded or newly created.
            if (guiSettings.getSearchDialogSize() == null) {
                guiSettings.setSearchDialogSize(new Dimension(700, 500));
            }
        }

        return guiSettings;
    }

    public static boolean isPluginInstalled(PluginCatalogue plugin) {
        // A plugin counts as installed when the run context finds a plugin with the catalogue
        // entry's hex uid.
        return getContext().getPluginById(plugin.getHexUid()) != null;
    }

    public static SpConnectionFactory getClientFactory() {
        return SpConnectionFactoryImpl.getInstance();
    }

    public static CoreFactory getInstance() {
        return instance;
    }

    public static void setApplicationTitle(String title) {
        applicationDescriptorManager.setApplicationTitle(title);
    }

    public static String getApplicationDescriptor() {
        return applicationDescriptorManager.getApplicationDescriptor();
    }

    public static ApplicationDescriptorManager getApplicationDescriptorManager() {
        return applicationDescriptorManager;
    }

    /**
     * Represents options as a Map
     */
    private static class OptionMap implements Map<String, UserSetting> {
        private UserSettingsManager userSettingsManager;

        private OptionMap(UserSettingsManager userSettingsManager) {
            this.userSettingsManager = userSettingsManager;
        }

        public void clear() {
            UserSettings settings = userSettingsManager.getUserSettings();
            settings.clear();
        }

        public boolean containsKey(Object key) {
            UserSettings settings = userSettingsManager.getUserSettings();
            return settings.containsKey(key);
        }

        public boolean containsValue(Object value) {
            UserSettings settings = userSettingsManager.getUserSettings();
            return settings.containsValue(value);
        }

        public Set<Entry<String, UserSetting>> entrySet() {
            throw new IllegalStateException("Not implemented yet");
        }

        public UserSetting get(Object key) {
            UserSettings settings = userSettingsManager.getUserSettings();
            return settings.getOption(key.toString());
        }

        public boolean isEmpty() {
            UserSettings settings = userSettingsManager.getUserSettings();
            return settings.isEmpty();
        }

        public Set<String> keySet() {
            UserSettings settings = userSettingsManager.getUserSettings();
            return settings.keySet();
        }

        public UserSetting put(String key, UserSetting value) {
            UserSettings settings = userSettingsManager.getUserSettings();
            settings.put(key, value);
            // Returns the option just stored, not the previous value as Map.put normally does.
            return settings.getOption(key);
        }

        public void putAll(Map<? extends String, ? extends UserSetting> options) {
            UserSettings settings = userSettingsManager.getUserSettings();
            for (Entry<? extends String, ? extends UserSetting> o : options.entrySet()) {
                // Stores each option's value resolved against the current settings, not the option
                // object itself.
                settings.put(o.getKey(), o.getValue().getValue(settings));
            }
        }

        public UserSetting remove(Object key) {
            UserSettings settings = userSettingsManager.getUserSettings();
            // Looked up before removal so that the removed option can be returned.
            UserSetting result = settings.getOption(key.toString());
            settings.remove(key);
            return result;
        }

        public int size() {
            UserSettings settings = userSettingsManager.getUserSettings();
            return settings.size();
        }

        public Collection<UserSetting> values() {
            UserSettings settings = userSettingsManager.getUserSettings();
            // Builds a new list on each call; later changes to the settings do not appear in it.
            Collection<UserSetting> result = new ArrayList<UserSetting>(settings.size());
            for (String key : settings.keySet()) {
                result.add(settings.getOption(key));
            }

            return result;
        }
    }
}
