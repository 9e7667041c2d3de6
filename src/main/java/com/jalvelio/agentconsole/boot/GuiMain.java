/*
 * Starts the desktop GUI process, which reaches a separate service over RPC. main sets up logging
 * and the look and feel, wires the core factory and the Manager with an RPC service proxy, and
 * then runs initialize and start in that order. initialize sets the locale and the backup set
 * manager, registers local stores and loads plugins. start chooses a mode from the second
 * argument: silent backup, dialog backup, or the main window with or without a splash. Setup
 * failures end the process with exit code -2, while locale or window boot failures end it with -1.
 */
package com.jalvelio.agentconsole.boot;

import com.jalvelio.agentconsole.backup.dialog.DialogBackup;
import com.jalvelio.agentconsole.backup.silent.SilentBackup;
import com.jalvelio.agentconsole.boot.updatecompletion.BashCommandRunner;
import com.jalvelio.agentconsole.boot.updatecompletion.CopyLaunchDeamonsPList;
import com.jalvelio.agentconsole.boot.updatecompletion.UpdateMacMonitor;
import com.jalvelio.agentconsole.icli.IcliExecutorImpl;
import com.jalvelio.agentconsole.main.MainWindow;
import com.jalvelio.agentconsole.main.MainWindowImpl;
import com.jalvelio.agentframework.backup.tx.TxInfoStore;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.core.RunContext;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.core.Service;
import com.jalvelio.agentframework.gui.GuiSettings;
import com.jalvelio.agentframework.gui.backupselectiontree.DynamicTree;
import com.jalvelio.agentframework.icli.IcliExecutor;
import com.jalvelio.agentframework.index.restore.ArchiveIndexStore;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginLoader;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.ApplicationFiles;
import com.jalvelio.agentframework.rez.ApplicationFilesImpl;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.rpc.RpcException;
import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.rpc.RpcUtils;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.BackupSetManagerClientImpl;
import com.jalvelio.agentframework.selection.filters.FilterFactory;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.indexdb.sqlite.IndexDatabaseSettings;
import com.jalvelio.agentservice.indexdb.sqlite.Sqlite2IndexModelProvider;
import com.jalvelio.agentservice.indexdb.sqlite.Sqlite2IndexStore;
import com.jalvelio.agentservice.indexdb.sqlite.Sqlite2TxInfoStore;
import com.jalvelio.agentservice.logging.ApplicationStartInfoLogGenerator;
import com.jalvelio.agentservice.modules.workspacepersist.WorkspacePersistPlugin;
import com.jalvelio.util.eq.stdobjects.Os;
import com.jalvelio.util.exceptions.DefaultExceptionHandler;
import com.jalvelio.util.setting.PropertyStore;
import com.jalvelio.util.stream.decoupled.BasicDecoupledIOSettings;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;
import com.jalvelio.util.text.StringUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerRepository;

/**
 * The Main for the GUI in a split GUI-Service architecture.
 */
public class GuiMain
{
    /**
     * Shared by the static bootstrap methods and the instance methods, so all startup messages go
     * to one category.
     */
    private static final Logger log = Logger.getLogger( "Startup" );

    //-----------------------------------------------------------------------------------------------------------------
    // Public methods

    public static void main( String[] args ) throws RpcException, IOException
    {
        // Logging is configured first so every later step can log, and the look and feel is
        // installed before any Swing component exists.
        initializeLogging();
        initializeLookAndFeel();
        // The factory singleton is obtained first, and only then is its context set to a
        // foreground run; the returned instance is not kept.
        BackupCoreFactory.getInstance();
        BackupCoreFactory.setContext( RunContext.getInstance( RunContextI.Type.FOREGROUND ) );

        // Set up manager singletons
        RpcFacade.setDefaultLocalAddress( BackupCoreFactory.getLocalRpcAddress() );
        RpcFacade.setDefaultCoreServicesAddress( null ); // XML-RPC client will use the default address

        // The RPC service proxy must be registered before setupDone and before initialize, which
        // reads mgr.getCoreFactory().
        Manager mgr = Manager.getInstance();
        mgr.registerService( createServiceProxy() );
        BackupCoreFactory.setupDone();

        // Runs after setup because it reads the user property store, and it may raise the root
        // level to DEBUG.
        initDebugLogger();
        // Create an instance of this class.
        try
        {
            // Any Throwable from initialize or start is logged and ends the process with -2. The
            // full window is built later by a queued Swing task, so exceptions thrown there are
            // not caught here.
            GuiMain main = new GuiMain();
            main.initialize();
            // Start the GUI.
            main.start( args );
        }
        catch( Throwable t )
        {
            log.warn( "Exception", t );
            System.exit( -2 );
        }
    }

    /**
     * Registers the local implementations the GUI needs. The index store and the transaction store
     * share one ApplicationFilesImpl and one DecoupledStreamProvider.
     */
    private static void registerServices()
    {

        Manager mgr = Manager.getInstance();
        mgr.register( IcliExecutor.class, new IcliExecutorImpl() );

        UserSettings userSettings = mgr.getCoreFactory().getUserSettings();
        ApplicationFilesImpl applicationFiles = new ApplicationFilesImpl();
        // Stream settings come from the same user settings that are later passed to the index
        // database and transaction store.
        final DecoupledStreamProvider decoupledStreamProvider = new DecoupledStreamProvider( new BasicDecoupledIOSettings( userSettings ) );
        final Sqlite2IndexModelProvider indexModelProvider = new Sqlite2IndexModelProvider( applicationFiles, new IndexDatabaseSettings( userSettings ), decoupledStreamProvider );
        mgr.register( ApplicationFiles.class, applicationFiles );
        mgr.register( DecoupledStreamProvider.class, decoupledStreamProvider );
        // Reads mgr.getBackupSetManager(), so this must run after initialize has set the backup
        // set manager.
        mgr.register( ArchiveIndexStore.class,
                new Sqlite2IndexStore( applicationFiles, mgr.getBackupSetManager(), decoupledStreamProvider, indexModelProvider ) );
        mgr.register( TxInfoStore.class, new Sqlite2TxInfoStore( userSettings, applicationFiles, decoupledStreamProvider ) );
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Private methods

    /**
     * Installs the system look and feel and a default font.
     */
    private static void initializeLookAndFeel()
    {
        try
        {
            // If this call throws, none of the font overrides below are applied; the exception is
            // only logged.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            // A fixed plain 11-point Tahoma is applied to each UI key listed below. Keys not
            // listed keep the look and feel's defaults.
            String fontName = "Tahoma";
            int fontSize = 11;

            Font systemFont = new Font(fontName, Font.PLAIN, fontSize);

            // Set the font for all components
            UIManager.put("Menu.font", systemFont);
            UIManager.put("MenuItem.font", systemFont);
            UIManager.put("Label.font", systemFont);
            UIManager.put("Button.font", systemFont);
            UIManager.put("Panel.font", systemFont);
            UIManager.put("Viewport.font", systemFont);
            UIManager.put("CheckBox.font", systemFont);
            UIManager.put("RadioButtonMenuItem.font", systemFont);
            UIManager.put("ToggleButton.font", systemFont);
            UIManager.put("CheckBoxMenuItem.font", systemFont);
            UIManager.put("RadioButton.font", systemFont);
            UIManager.put("List.font", systemFont);
            UIManager.put("EditorPane.font", systemFont);
            UIManager.put("ComboBox.font", systemFont);
            UIManager.put("ToolTip.font", systemFont);
            UIManager.put("Table.font", systemFont);
            UIManager.put("Tree.font", systemFont);
            UIManager.put("PasswordField.font", systemFont);
            UIManager.put("TextField.font", systemFont);
            UIManager.put("TextArea.font", systemFont);
            UIManager.put("TextPane.font", systemFont);
        }
        catch( Exception e )
        {
            log.warn( "Failed to configure local system look and feel.", e );
        }
    }

    /**
     * Looks in the working directory for the UI log settings file and falls back to the general
     * log settings file. If neither exists, it uses a basic console configuration with the root
     * level at WARN.
     */
    private static void initializeLogging()
    {
        File logProperties;
        logProperties = new File( System.getProperty( "user.dir" ) + File.separatorChar + AppFile.UI_LOG_SETTINGS_FILE.getFilename() );
        if( !logProperties.exists() )
            logProperties = new File( System.getProperty( "user.dir" ) + File.separatorChar + AppFile.LOG_SETTINGS_FILE.getFilename() );
        if( logProperties.exists() )
        {
            PropertyConfigurator.configure( logProperties.getAbsolutePath() );
        }
        else
        {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel( Level.WARN );
        }
    }

    private static void initDebugLogger()
    {
        // Set proper debug level
        LoggerRepository loggerRepository = LogManager.getLoggerRepository();
        // The current root level is kept unless the user setting turns on debug logging.
        Level logLevel = loggerRepository.getRootLogger().getLevel();
        try
        {
            logLevel = UserSetting.JALVELIO_LOG_DEBUG.getBoolean( PropertyStore.getUserPropertyStore().getPropertiesAsMap() ) ? Level.DEBUG : logLevel;
        }
        catch( Exception e )
        {
            // If the user settings cannot be read, the current level is kept and startup goes on.
            System.err.println( "Error loading user settings." );
        }
        loggerRepository.getRootLogger().setLevel( logLevel );
        // Apply the same level to the XML-RPC logger, if present
        Logger logger = loggerRepository.exists( "xml-rpc" );
        if( logger != null )
            logger.setLevel( logLevel );
    }

    private void initialize()
    {
        Manager mgr;

        // Runs first; if no locale can be set up, the process exits with -1.
        initLocale();

        try
        {
            mgr = Manager.getInstance();
            // The backup set manager is a client around the core factory's backup tree service.
            // registerServices depends on it.
            mgr.setBackupSetManager( new BackupSetManagerClientImpl( mgr.getCoreFactory().getBackupTreeService() ) );
        }
        catch( Throwable t )
        {
            log.warn( "Exception", t );
            System.exit( -2 );
        }

        try
        {   // force early load of key classes
            // A failure to load the filter factory here is fatal and exits with -2, like the
            // manager setup above.
            FilterFactory.getInstance();
        }
        catch( Throwable t )
        {
            log.warn( "Exception", t );
            System.exit( -2 );
        }

        registerServices();

        // Spend some time to format log message
        try
        {
            // Failing to write the startup summary is logged as an error but does not stop
            // startup.
            new ApplicationStartInfoLogGenerator( log, "gui" ).execute();
        }
        catch( Exception e )
        {
            log.error( "Could not log startup information", e );
        }

        loadPlugins();
    }

    private void start( String[] args )
    {
        // Only args[1] is examined, and args[0] is ignored here. For example, {"x", "-nogui"} runs
        // a silent backup of the default backup set. One argument or any other value starts the
        // full window with a splash.
        if( args.length > 1 )
        {
            if( args[ 1 ].equals( "-min" ) )
            {
                // "-min" boots the same window but skips the splash.
                start( args, false );
                return;
            }
            else if( args[ 1 ].equals( "-nogui" ) )
            {
                BackupSetI backupSet = BackupSetManagerFactory.getInstance().getDefaultBackupSet();
                startNoGui( backupSet.getId() );
                return;
            }
            else if( args[ 1 ].equals( "-dialog" ) )
            {
                BackupSetI backupSet = BackupSetManagerFactory.getInstance().getDefaultBackupSet();
                startDialogBased( backupSet.getId() );
                return;
            }
        }

        start( args, true );
    }

    private void printEnvironment()
    {
        // Logs the working directory, OS, Java runtime details and JVM input arguments at info
        // level.
        log.info( "user.dir:          " + System.getProperty( "user.dir" ) );

        log.info( "os.name:           " + System.getProperty( "os.name" ) );
        log.info( "java.runtime.name: " + System.getProperty( "java.runtime.name" ) );
        log.info( "java.vm.name:      " + System.getProperty( "java.vm.name" ) );
        log.info( "java.home:         " + System.getProperty( "java.home" ) );
        log.info( "java.ext.dirs:     " + System.getProperty( "java.ext.dirs" ) );
        log.info( "java.version:      " + System.getProperty( "java.version" ) );
        log.info( "java.vm.info:      " + System.getProperty( "java.vm.info" ) );
        log.info( "command line arguments:     " + ManagementFactory.getRuntimeMXBean().getInputArguments() );

    }

    private void initLocale()
    {
        if( AppLocale.initialize( log ) == null )
        {
            System.exit( -1 );
        }
    }

    private static Service createServiceProxy() throws RpcException, IOException
    {
        // Gets a Service client from the local RPC client factory and wraps it in a monitored RPC
        // client before it is registered with the Manager.
        Service proxy = RpcFacade.getLocalInstance().getLocalClientFactory().getInstance( Service.class, null );
        proxy = RpcUtils.getMonitoredRpcClient( Service.class, proxy );
        return proxy;
    }

    void startDialogBased( BackupSetId backupSetID )
    {
        DialogBackup.startBackup( backupSetID );
    }

    void startNoGui( BackupSetId backupSetID )
    {
        SilentBackup.startBackup( backupSetID );
    }

    private void loadPlugins()
    {
        PluginLoader loader = new PluginLoader( Manager.getInstance() );
        // Discovered plugins are loaded first, and the workspace persistence plugin is then added
        // on every start.
        loader.loadPlugins();
        loader.addPlugin( new WorkspacePersistPlugin() );

        List<Plugin> pluginList = loader.getPluginList();

        // Add plugins to context
        BackupCoreFactory.getContext().setPluginList( pluginList );

        // Log if any plugins were loaded
        PluginUtil.logPluginInfo( log, pluginList );
    }

    private static GuiSettings loadGuiSettings()
    {
        GuiSettings settings;
        // Deserialises saved GUI settings. Any failure, such as a missing file or an incompatible
        // class, falls back to a fresh GuiSettings.
        try( FileInputStream in = new FileInputStream( Files.getFile( Files.LB_SETTINGS_FILE ) ) )
        {
            ObjectInputStream oi = new ObjectInputStream( in );
            settings = (GuiSettings) oi.readObject();
        }
        catch( Exception e )
        {
            settings = new GuiSettings();
        }

        // Older or fresh settings may lack a search dialog size, so it defaults to 700 by 500.
        if( settings.getSearchDialogSize() == null )
            settings.setSearchDialogSize( new Dimension( 700, 500 ) );
        return settings;
    }

    private void start( String[] args, boolean showSplash )
    {
        // The default exception handler is installed before any GUI work is queued.
        DefaultExceptionHandler.initialize( true );
        GuiSettings settings = loadGuiSettings();
        boot( settings, args, showSplash );
    }

    private void boot( final GuiSettings settings, final String[] args, final boolean showSplash )
    {
        // Throw up the splash screen while the GUI is instantiated.
        final AtomicBoolean splashPainted = new AtomicBoolean( !showSplash );
        final AtomicReference<Splash> splashReference = new AtomicReference<Splash>();
        if( showSplash )
        {
            // Queued before the boot task, so on the event dispatch thread the splash is created
            // and shown first.
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    Splash s = new Splash( settings, splashPainted );
                    splashReference.set( s );
                    s.setVisible( true );
                }
            } );
        }

        // Boot the application after the splash screen is up.
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                // While the flag is false, the task puts itself at the back of the event queue and
                // returns. This lets the splash's own paint events run in between.
                if( !splashPainted.get() )
                {
                    SwingUtilities.invokeLater( this );
                    return; // spin for the splash screen to print
                }

                try
                {
                    // The main window gets the splash reference together with the ApplicationFiles
                    // and DecoupledStreamProvider that registerServices put in the Manager.
                    MainWindow mainWindow = new MainWindowImpl( settings, splashReference, args, Manager.getInstance().get( ApplicationFiles.class ),Manager.getInstance().get( DecoupledStreamProvider.class ) );


                    // On Mac, show the update dialog if any update actions are needed
                    if (Os.isMac()) {
                        // On macOS, update actions are added only when each one reports that it is
                        // needed, and the runner's dialog appears only if it has any.
                        final BashCommandRunner bashCommandRunner = new BashCommandRunner((JFrame) mainWindow);

                        CopyLaunchDeamonsPList.addUpdateActionIfNeeded(bashCommandRunner);
                        UpdateMacMonitor.addUpdateActionIfNeeded(bashCommandRunner);

                        bashCommandRunner.showIfNeeded();

                    }

                    // The user interface is registered only after the window and any Mac update
                    // dialog are set up.
                    Manager.getInstance().registerUserInterface( new GuiUserInterface( mainWindow ) );
                    if( args == null )
                        return;
                    for( String arg : args )
                    {
                        // Each argument starting with "-show" opens the page named by the rest of
                        // it; for example, "-showRestore" opens "Restore".
                        if( arg != null && arg.startsWith( "-show" ) )
                            mainWindow.showPage( arg.substring( 5 ) );
                    }
                }
                catch( Exception e )
                {
                    log.error( "Backup GUI failed to start", e );
                    // Window creation failed, so the dynamic tree is aborted before the user is
                    // alerted.
                    DynamicTree.abort();

                    // Take down the splash screen
                    Splash splash = splashReference.getAndSet( null );
                    if( splash != null )
                    {
                        splash.setVisible( false );
                        splash.dispose();
                    }

                    // Alert the user.
                    String message = StringUtils.hasText( e.getMessage() ) ? e.getMessage() : Shortcuts.$S( "RUNNER_Hint_NoSrc" );
                    System.err.println( message );

                    // The splash is the dialog's parent; it is null when no splash was shown, in
                    // which case Swing uses a default frame. The process then exits with -1.
                    JOptionPane.showMessageDialog( splash, message, Shortcuts.$S( "Error" ), JOptionPane.ERROR_MESSAGE );
                    System.exit( -1 );
                }
            }
        } );
    }
}
