/*
 * Boots the backup agent service process: main configures logging, then initialize installs an
 * optional crypto provider, picks listening ports, refuses to run if the RPC port is taken, points
 * the RPC facade at the local address, loads native libraries and the Spring context, upgrades old
 * user settings, refreshes the default backup set and starts cleanup tasks. The static logger and
 * service fields are shared by every method, so initLogging must run before anything that logs and
 * initialize must run before Stop. Stop shuts the service bean down and forces an exit if
 * non-daemon threads linger. addShutdownNotificationHook tells native code when the JVM exits.
 */
package com.jalvelio.agentservice;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.core.RunContext;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.cleanup.CleanupTaskProcessor;
import com.jalvelio.agentservice.cleanup.JreCleanupTask;
import com.jalvelio.agentservice.cleanup.UpdaterCleanupTask;
import com.jalvelio.agentservice.collector.bsxml.v3.V3MyComputerHandler;
import com.jalvelio.agentservice.collector.os.LinuxNodeFactory;
import com.jalvelio.agentservice.collector.os.MacNodeFactory;
import com.jalvelio.agentservice.collector.os.Win32NodeFactory;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.logging.ApplicationStartInfoLogGenerator;
import com.jalvelio.util.exceptions.DefaultExceptionHandler;
import com.jalvelio.util.net.PortPicker;
import com.jalvelio.util.net.Proxy;
import com.jalvelio.util.os.JRas;
import com.jalvelio.util.setting.PropertyStore;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerRepository;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The main class that is instanced and run() when the service starts.
 */
public class Start implements Runnable
{
    /**
     * Set by initialize from the Spring bean and used by the static Stop; it stays null until
     * initialize gets that far.
     */
    private static ServiceImpl service;
    /**
     * Assigned only in initLogging, and every other method logs through it, so calling any of them
     * first would dereference null.
     */
    private static Logger logger;

    /**
     * Runs the startup steps in order and returns false when ports cannot be set up or another
     * instance holds the RPC port; failures in the native library or backup set steps are only
     * logged, and the method still returns true.
     */
    public boolean initialize()
    {
        // Runs ahead of the other startup steps, so any later algorithm lookup already sees a
        // verified provider.
        initSecurityProvider();
        BackupCoreFactory.getInstance();
        // The factory gets the SERVICE run context before the port and address steps below.
        BackupCoreFactory.setContext(RunContext.getInstance(RunContextI.Type.SERVICE));

        if(!initPorts())
            return false;

        // Ports are picked first; the RPC port is then bound as a test to detect a second running
        // instance.
        if(!singleInstanceCheck(BackupCoreFactory.getLocalRpcAddress().getPort()))
            return false;

        RpcFacade.setDefaultLocalAddress(BackupCoreFactory.getLocalRpcAddress());
        RpcFacade.setDefaultCoreServicesAddress(null);

        // Overrides the root level chosen in initLogging with the user's debug setting.
        initDebugLogging();
        initNativeLibs();

        // Builds the Spring context from the classpath XML; registerShutdownHook closes the
        // context and its beans when the JVM exits.
        ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("com/jalvelio/agentservice/applicationContext.xml");

        applicationContext.registerShutdownHook();

        // The backupService bean must be a ServiceImpl, or the cast throws, which main reports as
        // a fatal init failure before exiting.
        service = (ServiceImpl) applicationContext.getBean("backupService");

        // Runs after the context exists and reads settings through the factory's user settings
        // manager.
        upgradeUserSettings();

        try
        {
            // Loads the default backup set by its fixed id, reads its root node, applies the
            // computer-wide selection to volumes, then saves and reloads the set; any failure is
            // logged and startup carries on.
            BackupSetI backupSet = Manager.getInstance().getBackupSetManager().getBackupSetI(new BackupSetId(BackupSetId.DEFAULT_GUID, 0, "default"));
            backupSet.getRootNode();
            V3MyComputerHandler.getInstance().applySelectionToVolumes();
            backupSet.save();
            backupSet.refresh();
        }
        catch (Exception x)
        {
            logger.error("Could not read backup set xml", x);
        }

        final File installDir = Files.getInstallDir();

        // Each task receives the install directory; the processor is started, and initialize
        // returns without waiting on it.
        Runnable[] cleanupTasks = new Runnable[]
        {
            new UpdaterCleanupTask(installDir),
            new JreCleanupTask(installDir)
        };

        final CleanupTaskProcessor cleanupThread = new CleanupTaskProcessor(cleanupTasks);
        cleanupThread.start();

        return true;
    }

    /**
     * Installs the optional provider only when its class loads, it can be instantiated, and it
     * reproduces known MD5 and SHA-256 digests of a fixed ten-byte input; any miss leaves the
     * JVM's providers unchanged.
     */
    private void initSecurityProvider()
    {
        Class providerClass;

        try
        {
            // Catches Throwable rather than just ClassNotFoundException, so linkage errors also
            // just skip the provider.
            providerClass = Class.forName("com.jalvelio.security.openssl.OpensslSecurityProvider");
        }
        catch (Throwable th)
        {
            logger.warn("OpenSSL security provider not found on classpath.");
            return;
        }

        try
        {
            Provider provider = (Provider) providerClass.newInstance();

            //Do some simple hashes to ensure the code has not been corrupted
            MessageDigest md5 = MessageDigest.getInstance("MD5", provider);

            // Digest the provider must produce for the ten input bytes below; Arrays.equals fails
            // on any byte or length difference.
            byte[] expectedMD5 = new byte[]{0x7f, 0x63, (byte)0xcb, 0x6d, 0x06, 0x79, 0x72, (byte)0xc3, (byte)0xf3, 0x4f, 0x09, 0x4b, (byte)0xb7, (byte)0xe7, 0x76, (byte)0xa8};
            byte[] resultMD5 = md5.digest(new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x00});

            if (!Arrays.equals(expectedMD5, resultMD5))
            {
                logger.warn("OpenSSL security provider, MD5 self check failed.");
                return;
            }

            logger.debug("OpenSSL security provider, MD5 self check passed.");

            MessageDigest sha256 = MessageDigest.getInstance("SHA-256", provider);

            byte[] expectedSHA256 = new byte[]{(byte)0x9a, (byte)0x89, (byte)0xc6, (byte)0x8c, 0x4c, 0x5e, 0x28, (byte)0xb8, (byte)0xc4, (byte)0xa5, 0x56, 0x76, 0x73, (byte)0xd4, 0x62, (byte)0xff, (byte)0xf5, 0x15, (byte)0xdb, 0x46, 0x11, 0x6f, (byte)0x99, 0x00, 0x62, 0x4d, 0x09, (byte)0xc4, 0x74, (byte)0xf5, (byte)0x93, (byte)0xfb};
            byte[] resultSHA256 = sha256.digest(new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x00});

            if (!Arrays.equals(expectedSHA256, resultSHA256))
            {
                logger.warn("OpenSSL security provider, SHA-256 self check failed.");
                return;
            }

            logger.debug("OpenSSL security provider, SHA-256 self check passed.");

            // Position 1 puts it ahead of all installed providers, so getInstance calls that name
            // no provider prefer it.
            Security.insertProviderAt(provider, 1);

            logger.info("OpenSSL security provider installed.");
        }
        catch (Throwable th)
        {
            logger.warn("OpenSSL security provider initialisation failed.", th);
        }
    }

    //Initialise the listening ports
    private boolean initPorts()
    {
        // The service, local RPC and RMI port properties are picked together.
        PortPicker portChooser = new PortPicker(
                new String[]
                        {
                                "service.port",
                                "service.rpc-server.localhost.port",
                                "service.rmi.port"
                        });


        try
        {
            // updatePropertiesFile returns one result per key, flagged as new when a value was
            // chosen rather than already defined, and each result is logged with its value.
            for (PortPicker.PickResult c : portChooser.updatePropertiesFile(PropertyStore.getUserPropertyStore()))
            {
                logger.info(String.format(" %s %s %d", c.propertyKey, c.isNewValue ? "chosen as" : "defined as", c.propertyValue));
            }
        }
        catch (IOException e)
        {
            // An IOException here makes initialize return false, so main exits with status 1.
            logger.error("Unable setup ports: " + e.getMessage(), e);
            return false;
        }
        return true;
    }

    //Initialise the logging in a sane way
    private void initLogging()
    {
        // Looks for the log settings file in the working directory.
        File logProperties = new File(System.getProperty("user.dir") + File.separatorChar + AppFile.LOG_SETTINGS_FILE.getFilename());

        if(logProperties.exists())
            PropertyConfigurator.configure( logProperties.getAbsolutePath() );
        else
        {
            // Without that file, log4j logs to the console and only WARN and above pass.
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel( Level.WARN );
        }

        // From here on, the static logger is usable by every other method.
        logger = Logger.getLogger("Startup");

        try
        {
            // A failure while writing startup information is logged and does not stop startup.
            ApplicationStartInfoLogGenerator appStartInfo = new ApplicationStartInfoLogGenerator(logger, "service");
            appStartInfo.execute();
        }
        catch (Exception e)
        {
            logger.error("Could not log startup information", e);
        }
    }

    /**
     * Empty, so the thread that main starts with this object ends at once.
     */
    public void run()
    {
    }

    //Set debug logging if the user wants it
    private void initDebugLogging()
    {
        //See what the user wants for the logging level
        org.apache.log4j.Level logLevel;
        // DEBUG when the user setting is true, otherwise WARN; defaults apply when the user has
        // not set it.
        logLevel = UserSetting.JALVELIO_LOG_DEBUG.getBoolean(PropertyStore.getUserPropertyStore().getPropertiesOrDefaultsAsMap()) ? Level.DEBUG : Level.WARN;
        //Set the root logger and our 'xml-rpc' logger to the correct level

        LoggerRepository loggerRepository = LogManager.getLoggerRepository();
        loggerRepository.getRootLogger().setLevel(logLevel);
        // exists returns null rather than creating the logger, so the level is set only when
        // xml-rpc already exists.
        org.apache.log4j.Logger xmlRpc = loggerRepository.exists("xml-rpc");

        if (xmlRpc != null) xmlRpc.setLevel(logLevel);
    }

    private void initNativeLibs()
    {
        try
        {
            // Called for its side effect of loading native libraries; the return value is ignored.
            JRas.isAvailable();   //loads the native libs
        }
        catch (RuntimeException x)
        {
            // On failure the OS node factories are not registered, but initialize still continues.
            logger.fatal("Native library missing", x);
            return;
        }

        // All three platform factories are registered whatever the running OS.
        LinuxNodeFactory.register();
        Win32NodeFactory.register();
        MacNodeFactory.register();
    }

    /**
     * Shuts the service down, then interrupts lingering non-daemon threads and exits with 99 if
     * any besides the caller remain; it needs initialize to have set the static fields.
     */
    public static void Stop()
    {
        logger.debug("Stop called");
        service.shutDown( Thread.currentThread().getId() );
        if(Thread.activeCount() > 1)
        {
            // The array is sized from activeCount, which is only an estimate, so unused slots stay
            // null and are skipped below.
            Thread[] threads = new Thread[Thread.activeCount()];
            Thread.enumerate(threads);
            for (Thread thread : threads)
            {
                // Only non-daemon threads keep the JVM alive, so each one other than the caller is
                // interrupted and followed by a half-second wait.
                if(thread != null && thread != Thread.currentThread() && !thread.isDaemon())
                {
                    logger.warn("Non Daemon Thread " + thread.getName() + " still active. Interrupting...");
                    thread.interrupt();
                    try
                    {
                        //Give the interruption time to take hold
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                        logger.warn("Wait on iterruption of Non Daemon Thread " + thread.getName() + " interrupted");
                    }
                }
            }
            // Recount after the interrupts; the calling thread counts as one, so a caller plus one
            // stuck worker gives 2 and forces exit 99.
            int activeThreads = 0;
            threads = new Thread[Thread.activeCount()];
            Thread.enumerate(threads);
            for (Thread t : threads)
            {
                if (t != null && !t.isDaemon()) activeThreads++;
            }
            if(activeThreads > 1)
            {
                logger.error( String.format( "%d Non Daemon Threads still active, forcing exit", activeThreads) );
                System.exit(99);
            }
        }

        logger.info("Shutdown Complete");
    }

    //Upgrade user settings from older versions
    private static void upgradeUserSettings()
    {
        // Tracks whether any setting was migrated, so the settings are saved only when something
        // changed.
        boolean changed = false;
        UserSettings userSettings = BackupCoreFactory.getUserSettingsManager().getUserSettings();

        // The old single transmit limit moves into the throttle list only when the new setting is
        // absent and the old limit was on; for example, a limit of 512 becomes 512,0,0,0,0,0.
        if(!UserSetting.BACKUP_THROTTLE_LIMITS.isDefined(userSettings))
        {
            if (UserSetting.CONNECTION_TX_LIMIT_ON.getBoolean(userSettings))
            {
                logger.info("Upgrading backup throttle speed settings from previous version");

                int speedLimit = UserSetting.CONNECTION_TX_LIMIT.getInt(userSettings);
                UserSetting.BACKUP_THROTTLE_LIMITS.setValue(userSettings, speedLimit + ",0,0,0,0,0");
                changed = true;
            }
        }

        // Folds the old separate SOCKS and HTTP proxy keys into one proxy setting; SOCKS wins when
        // both flags are set.
        if (!UserSetting.CONNECTION_PROXY.isDefined(userSettings))
        {
            try
            {
                boolean useSOCKS = userSettings.getBoolean("connection.use_socks_proxy", false);
                boolean useHTTP = userSettings.getBoolean("connection.use_http_proxy", false);
                Proxy proxy = null;

                if (useSOCKS)
                {
                    String socket;
                    String[] host_port;
                    String user = userSettings.getString("connection.socks_proxy_user", null);
                    String pass = userSettings.getString("connection.socks_proxy_pass", null);
                    socket = userSettings.getString("connection.socks_proxy", null);
                    // A value such as host:3128 splits into host and 3128. Without a colon, index
                    // 1 throws, a warning is logged and the port stays 1080. A missing setting
                    // makes split throw into the outer catch, so nothing is migrated.
                    host_port = socket.split(":");
                    int port = 1080;

                    try
                    {
                        port = Integer.parseInt(host_port[1]);
                    }
                    catch (Exception ex)
                    {
                        logger.warn("Could not convert proxy settings", ex);
                    }

                    String host = host_port[0];

                    proxy = new Proxy(Proxy.Type.SOCKS, host, port, user, pass);

                }
                else if (useHTTP)
                {
                    String socket;
                    String[] host_port;
                    String user = userSettings.getString("connection.http_proxy_user", null);
                    String pass = userSettings.getString("connection.http_proxy_pass", null);
                    socket = userSettings.getString("connection.http_proxy", null);
                    host_port = socket.split(":");
                    // HTTP also falls back to port 1080 when no port is given.
                    int port = 1080;

                    try
                    {
                        port = Integer.parseInt(host_port[1]);
                    }
                    catch (Exception ex)
                    {
                        logger.warn("Could not convert proxy settings", ex);
                    }

                    String host = host_port[0];

                    proxy = new Proxy(Proxy.Type.HTTP, host, port, user, pass);
                }

                // Old keys are removed only after a proxy was built, so a failed parse leaves them
                // in place.
                if (proxy != null)
                {
                    UserSetting.CONNECTION_PROXY.setValue(userSettings, proxy);
                    changed = true;

                    //remove old values
                    String[] toKill = new String[]
                    {
                        "connection.use_http_proxy",
                        "connection.http_proxy_user",
                        "connection.http_proxy_pass",
                        "connection.http_proxy",
                        "connection.use_socks_proxy",
                        "connection.socks_proxy_user",
                        "connection.socks_proxy",
                        "connection.socks_proxy_pass",
                    };

                    for (String k : toKill) userSettings.remove(k);
                }
            }
            catch(Exception ex)
            {
                logger.warn("Could not convert proxy settings", ex);
            }
        }

        try
        {
            if (changed)
            {
                // Runs only when a value was migrated; a save failure is logged and startup
                // continues.
                BackupCoreFactory.getUserSettingsManager().saveUserSettings();
            }
        }
        catch (IOException ex)
        {
            logger.warn("Could not save upgraded user settings", ex);
        }
    }

    /**
     * Binding and at once closing a socket on the port shows whether another process holds it; the
     * port is released again afterwards.
     */
    private boolean singleInstanceCheck(int port)
    {
        try
        {
            new ServerSocket(port).close();
            return true;
        }
        catch (IOException e)
        {
            logger.fatal("Application instance already running", e);
            return false;
        }
    }

    /**
     * Entry point: logging first, then initialize, then the run thread; any failure before the
     * thread starts exits with status 1.
     */
    public static void main(String[] args)
    {

        Start service;

        try
        {
            DefaultExceptionHandler.initialize(false);
            service = new Start();
            service.initLogging();
        }
        catch(Throwable th)
        {
            // Logging is not set up at this point, so the error goes to stderr.
            System.err.println("Could not initialize logging, exiting");
            th.printStackTrace();
            System.exit(1);
            return;
        }

        try
        {
            // System.exit ends the JVM, so no thread is started after a false result.
            if(!service.initialize())
            {
                logger.fatal("Could not initialize service, exiting");
                System.exit( 1 );
            }
        }
        catch(Throwable th)
        {
            logger.fatal("Could not initialize service, exiting", th);
            System.exit( 1 );
            return;
        }

        try
        {
            new Thread(service, "Start").start();
        }
        catch(Throwable th)
        {
            logger.fatal("Could not start service thread, exiting", th);
            System.exit( 1 );
        }
    }

    /**
     * Implemented in native code; it receives the ptr given to the hook unchanged.
     */
    private static native void shutdownNotification(long ptr);

    /**
     * Registers a JVM shutdown hook that passes ptr to the native notifier; errors there are
     * logged and not rethrown.
     */
    public static void addShutdownNotificationHook(final long ptr)
    {
        logger.trace("Adding shutdown hook to notify native service of shutdown");
        Runtime.getRuntime().addShutdownHook(
                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            logger.trace("Notifying native service of shutdown");
                            shutdownNotification(ptr);
                            logger.trace("Native service notified of shutdown");
                        }
                        catch (Throwable th)
                        {
                            logger.error("Error notifying native service of shutdown", th);
                        }
                    }
                }
        );
    }
}
