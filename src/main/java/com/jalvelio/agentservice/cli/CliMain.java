/*
 * Command-line front end that sends requests to the running backup service over local RPC. main
 * first sets up the locale, logging, the core factory in foreground context and RPC. It then
 * handles colon-prefixed pass-through commands and a few diagnostic commands, rewrites the legacy
 * -configure argument, and parses what remains into a command with options for execute. Each
 * command action gets a MainRpcServices proxy from the local client factory, sends one request and
 * prints the outcome. Most paths end the JVM with System.exit, and the exit code shows which stage
 * stopped it.
 */
package com.jalvelio.agentservice.cli;

import com.jalvelio.agentframework.core.AppGlobals;
import com.jalvelio.agentframework.core.ConsoleUserInterfaceI;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.core.RunContext;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.core.Service;
import com.jalvelio.agentframework.localcomms.MainRpcServices;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginLoader;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rpc.RpcException;
import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.rpc.RpcUtils;
import com.jalvelio.agentframework.selection.BackupSetManagerClientImpl;
import com.jalvelio.agentframework.selection.filters.FilterFactory;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.modules.workspacepersist.WorkspacePersistPlugin;
import com.jalvelio.util.Version;
import com.jalvelio.util.VersionI;
import com.jalvelio.util.cli.CliCommandOptionUtils;
import com.jalvelio.util.cli.CliException;
import com.jalvelio.util.cli.CliOption;
import com.jalvelio.util.exceptions.CatchBlockUtil;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.setting.PropertyStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.xmlrpc.XmlRpcException;

/**
 * Implements ConsoleUserInterfaceI only through getVersion; all command handling is static and
 * driven from main.
 */
public class CliMain implements ConsoleUserInterfaceI {
	private static Logger log = Logger.getLogger(CliMain.class);
	
	/**
	 * Builds the version from the entries at indices 0, 1, 3 and 4 of
	 * AppGlobals.VERSION_COMPONENTS, with the product name taken from the current locale's main
	 * message bundle. A non-numeric entry throws NumberFormatException.
	 */
	public VersionI getVersion() {
		int major = Integer.parseInt(AppGlobals.VERSION_COMPONENTS[0]);
		int minor = Integer.parseInt(AppGlobals.VERSION_COMPONENTS[1]);
		int maintenance = Integer.parseInt(AppGlobals.VERSION_COMPONENTS[3]);
		int build = Integer.parseInt(AppGlobals.VERSION_COMPONENTS[4]);

		MessageBundle messageBundle = AppLocale.getCurrent().getMainRes();
		return Version.valueOf(messageBundle.getString("B_5_NAME"), major, minor, maintenance, build);
	}

	/**
	 * Fetched anew from the local client factory on each call; nothing is cached in this class.
	 */
	private static MainRpcServices getClientProxy() throws RpcException, UnknownHostException, IOException {
		return RpcFacade.getLocalInstance()
									.getLocalClientFactory()
										.getInstance(MainRpcServices.class,null);

	}

	private static void cancel() throws IOException, RpcException {
		getClientProxy().cancelTask();
		System.out.println("Cancel request sent\n");
	}

	/**
	 * A null guid is sent as null, which the usage text describes as backing up the default backup
	 * set. The codes -1, -2 and -3 map to failure messages, and any other value, including 0, is
	 * reported as sent.
	 */
	private static void backup(UUID guid, boolean allowEmpty) throws IOException, RpcException {
		int response = getClientProxy().startSpecificBackup(
						guid != null ? guid.toString() : null,
						allowEmpty);
						
		switch (response)
		{
		case -1:
			System.out.println("Backup failed");
			break;
		case -2:
			System.out.println("The backup set could not be found, backup aborted");
			break;
		case -3:
			System.out.println("There are no files selected, backup aborted");
			break;
		default:
			System.out.println("Backup request sent");
		}

	}

	private static void update() throws IOException, RpcException {
		System.out.println("Checking for updates...");
		if (getClientProxy().checkForUpdate())
			System.out.println("Update check was queued");
		else
			System.out.println("Update check already queued or running");
	}

	/**
	 * A taskID of 0 means idle. Otherwise two progress lines are printed; for example,
	 * taskCurrentPos 3 with taskMaximum 4 prints "Overall task 75% complete. [3/4]".
	 */
	private static void status() throws IOException, RpcException {
		Map<String,Object> bean = getClientProxy().getServiceStatusBean();
		if ( ((Integer)bean.get("taskID")).intValue() == 0 ) {
		  Object lastMesg = bean.get("lastMessage");
		  System.out.println("Last message:" + lastMesg);
		  System.out.println("Service is IDLE");
		} else {
		  System.out.println("Last message:" + bean.get("lastMessage"));
		  NumberFormat formatter = NumberFormat.getPercentInstance();		
		  float comp = 0F;
		  int max = ((Integer)bean.get("taskMaximum")).intValue();
		  int val = ((Integer)bean.get("taskCurrentPos")).intValue();
		  int cmax = ((Integer)bean.get("subTaskMaximum")).intValue();
		  int cval = ((Integer)bean.get("subTaskCurrentPos")).intValue();

		  // A zero or negative maximum leaves comp at 0, so the line shows 0% instead of the NaN
		  // or infinity that a float division by zero would give.
		  if ( max > 0)
		    comp = ((float)val)/max;
		  System.out.println("Overall task " + formatter.format(comp) + " complete. ["+val+"/"+max+"]");
		  // Reset here so that a zero sub-task maximum shows 0% and not the overall fraction.
		  comp = 0F;
		  if ( cmax > 0)
		    comp = ((float)cval)/cmax;
		  System.out.println("Current task " + formatter.format(comp) + " complete. ["+cval+"/"+cmax+"]");
		}
	}

	/**
	 * The printed index is the position in the list the service returns. restore fetches the list
	 * again and uses -rd as an index into it.
	 */
	private static void dates() throws Exception {
		List<Date> dates = getClientProxy().getBackupDates();
		System.out.println("Use the number in [] when specifying a backup date index");
		for(int i=0; i < dates.size(); i++)
			System.out.println("\t["+i+"] " +  dates.get(i));
		
	}

	/**
	 * Packs the choices into a map under the keys that startRestore receives. The path, extension
	 * and date filters are added only when given, while the five boolean entries are always
	 * present. The permissions entry is the inverse of the -nopermissions flag.
	 */
	private static void restore(int dateIdx, String restorePath, String filterPath,
			String filterExt, Date filterDate, boolean original, boolean compression, boolean overwrite, boolean noPermissionRestore, boolean restoreEmpty)
			throws Exception {
	    List<Date> dates = getClientProxy().getBackupDates();
		Map<String,Object> opt = new HashMap<String,Object>();
		// An index outside the list throws IndexOutOfBoundsException, which reaches the final
		// catch in execute and is only logged there.
		Date idxDate = dates.get(dateIdx);
		opt.put("date", idxDate);
		if (restorePath !=null) {
			System.out.println("Files will be restored to "+ restorePath);
			opt.put("extractpath",restorePath);
		}
		if (filterPath != null) {
			System.out.println("Files will be filtered by "+ filterPath);
			opt.put("filterpath",filterPath);
		}
		if (filterExt != null) {
			opt.put("filterext",filterExt);
		}
		if (filterDate != null) {
			opt.put("filterdate",filterDate);
		}
		opt.put("original", Boolean.valueOf(original));
	    opt.put("overwrite", Boolean.valueOf(overwrite));
	    opt.put("compression", Boolean.valueOf(compression));
	    opt.put("permissions", Boolean.valueOf(!noPermissionRestore));
	    opt.put("restoreempty", Boolean.valueOf(restoreEmpty));

		System.out.println("Restoring from date " + dates.get(dateIdx));
		
		getClientProxy().startRestore(opt);
	}
	
	/**
	 * Requires the working directory to be the installation directory, tested by the presence of
	 * lib/a5service.jar relative to it, and exits with code 6 otherwise. The option string is
	 * passed unchanged to CliWizard.startWizard.
	 */
	private static void configure(String option) throws IOException {
		File f = new File("lib/a5service.jar");
		if(!f.exists()) {
			System.out.println("Please run configure commands from the installation directory");
			System.exit(6);
		}

		MessageBundle messageBundle = AppLocale.getCurrent().getMainRes();
		UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings();
		
		CliWizard wizard = new CliWizard(messageBundle, userSettings);
		wizard.startWizard(option);		
	}	
	
	
	
	/**
	 * Only prints the help text; each caller chooses the exit code afterwards.
	 */
	public static void usage()
	{
		System.out.println( "Usage: cli {restore|dates|status|backup|cancel|configure|update}" );
		System.out.println( "	backup");
		System.out.println( "		[-allowempty]" );
		System.out.println( "	restore" );
		System.out.println( "		[-rd restoredateidx] [-rp restorepath | -original]" );
		System.out.println( "		[-fd filterdate] [-fp filterpath] [-fext filterext]" );
		System.out.println( "		[-backupset backupsetguid] [-compression on|off] [-overwrite]" );
		System.out.println( "		[-nopermissions] [-noemptyfolders]" );
		System.out.println( "	configure" );
		System.out.println( "		{account|remote}" );
		System.out.println( "" );
		System.out.println( "Notes:");
		System.out.println( "	* Specify -allowempty to allow an empty backup to commence.");
		System.out.println( "	* -rp <restorepath> must be an absolute path and the service must have" );
		System.out.println( "	  full write access to the directory.");
		System.out.println( "	* When restoring, the default policy is to skip existing files.");		
		System.out.println( "	* Specify -overwrite to overwrite existing files.");
		System.out.println( "	* Specify -nopermissions to not restore file and folder permissions.");
		System.out.println( "	* Specify -noemptyfolders to not restore empty folders" );
		System.out.println( "	  (useful with -fext).");
		System.out.println( "" );
		System.out.println( "Examples:");
		System.out.println( "To configure a Backup Account:" );
		System.out.println( "	cli configure account");
		System.out.println( "To configure remote management:" );
		System.out.println( "	cli configure remote");	
		System.out.println( "To start a backup of the default backup set:" );
		System.out.println( "	cli backup" );
		System.out.println( "To start a backup of a specific backup set:" );
		System.out.println( "	cli backup -backupset ac0be91b-08b2-461d-97618c529f46" );
		System.out.println( "To view the status of a task currently being performed by the backup service:" );
		System.out.println( "	cli status" );
		System.out.println( "To start a restore from the last backup made, extracting files to the default" );
		System.out.println( "restore temporary directory:" );
		System.out.println( "	cli restore" );
		System.out.println( "To view a list of available backup dates to restore from:" );
		System.out.println( "	cli dates" );
		System.out.println( "To restore from a different date index obtained with the dates command:" );
		System.out.println( "	cli restore -rd 2" );
		System.out.println( "To restore all .XLS files starting with the path C:\\Documents and Settings and" );
		System.out.println( "newer than 1 April 2002:" );
		System.out.println( "	cli restore -fd 04/01/2002 -fext .XLS -fp \"C:\\Documents and Settings\"" );
		System.out.println( "To cancel the current running task:" );
		System.out.println( "	cli cancel" );
		System.out.println( "To check for and install an update of the Backup Client:" );
		System.out.println( "	cli update" );
	}	
	
	/**
	 * Wraps the plain local proxy in RpcUtils' monitored client before initialiseRPC registers it
	 * with the Manager.
	 */
	private static Service createServiceProxy() throws RpcException, IOException {
		Service proxy = RpcFacade.getLocalInstance()
					.getLocalClientFactory()
					.getInstance(Service.class,null);
		proxy = RpcUtils.getMonitoredRpcClient(Service.class, proxy);
		return  proxy;
	}		
		
	/**
	 * Forwards a colon-prefixed command to the service's console over a local socket on the
	 * SERVICE_PORT setting. It sends the command without its colon, with the other arguments
	 * joined by spaces and a CRLF at the end; for example, ":status -v" is sent as "status -v".
	 * The reply is echoed until the socket closes or a line starts with '['. Any IOException,
	 * including the 60-second read timeout, is logged and ends with exit code 1.
	 */
	private static void delegateToIcli(String[] args) {
		try {
			Socket s = new Socket("127.0.0.1",UserSetting.SERVICE_PORT.getInt(Manager.getInstance().getCoreFactory().getUserSettings()));
			s.setSoTimeout(60000);
			OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			Reader reader = new BufferedReader(new InputStreamReader(in));
			Writer writer = new BufferedWriter(new OutputStreamWriter(out));
			int c;
			// Discards the greeting up to the first '>' so that the command is written only after
			// that prompt has been read.
			while((c = in.read()) > -1) {
				if (c == '>')
					break;
			}
			// substring(1) removes the leading colon that isIcliCommand requires.
			writer.write(args[0].substring(1));
			for(int i=1; i < args.length;i++)
				writer.write(" " + args[i]);
			writer.write("\r\n");
			writer.flush();
			// read results
			boolean print = true;
			
			int oldc = -1;
			while((c = reader.read()) > -1) {
				// workaround to stop before the next prompt gets printed
				if (c == '[' && (oldc == '\r' || oldc == '\n') ) {
					print = false;
					break;
				}
				if (print)
					System.out.print((char)c);
				oldc = c;
			}
			s.close();
		} catch (IOException e) {
			log.warn("Exception",e);
			System.exit(1);
		}
	}
	
	/**
	 * A first argument that starts with a colon marks a command meant for the service's console
	 * instead of this parser.
	 */
	private static boolean isIcliCommand(String[] args) {
		return args.length>0 && args[0].startsWith(":");
	}
	
	/**
	 * Steps run in a fixed order: locale, logging, core factory and run context, RPC, debug log
	 * level, then argument handling. A locale failure returns from main without calling
	 * System.exit, and an empty argument list prints usage and exits with code 2.
	 */
	public static void main(String[] args) {

		if (initialiseLocale()) return;
		
		if( args.length == 0 )
		{
			usage();
			System.exit( 2 );
		}

		
		initialiseLoggingSystem();
		
		// For pass-through commands, console appenders are removed so log lines do not mix with
		// the relayed reply printed to standard output.
		if (isIcliCommand(args))
		  for(Appender a : Itq.from(Logger.getRootLogger().getAllAppenders()).cast(Appender.class)) {
			  if (a instanceof ConsoleAppender)
				  Logger.getRootLogger().removeAppender(a);
		  }
						
		// Called only so the factory exists before its run context is set to FOREGROUND.
		BackupCoreFactory.getInstance(); // instantiate				
		BackupCoreFactory.setContext(RunContext.getInstance(RunContextI.Type.FOREGROUND));
		
		initialiseRPC();		

		
		initDebugLogging();
		
		// Handles pass-through and the icliport, ports, versions and settings commands; each of
		// these exits with 0, so control continues only for regular commands.
		parseIcliCommandLineArguments( args );
		String[] fixedArgs = fixCommandLineArguments(args);
		CliServiceParserResult<CliServiceCommand> result = parseCommandLineArguments(fixedArgs);
		execute(result);
		
		// Reached only when execute returns after catching an exception, since a completed command
		// exits earlier. Exit code 4 therefore marks a failed command.
		System.exit(4);
	}

	/**
	 * Returns a copy of the same length in which each "-configure", in any letter case, becomes
	 * "configure" and a warning is logged. For example, "-Configure account" becomes "configure
	 * account".
	 */
	private static String[] fixCommandLineArguments(String[] args) {
		String[] fixedArgs = new String[args.length];
		String arg;
		int argsLength = args.length;
		for (int i = 0; i < argsLength; i++) {
			arg = args[i];
			
			if ("-configure".equalsIgnoreCase(arg)) {
				log.warn("The '-configure' argument has been deprecated, use 'configure' instead.");
				fixedArgs[i] = "configure";
			}
			else
				fixedArgs[i] = arg;
		}
		return fixedArgs;
	}
	
	/**
	 * Points RPC at the local service address with no core-services address and registers a
	 * monitored Service proxy and a client-side backup set manager with the Manager. It then pings
	 * the service, so a service that is not reachable is caught here and not during the first
	 * command. Any failure prints the unwrapped cause, adds a hint when the connection was
	 * refused, and exits with code 5.
	 */
	private static void initialiseRPC() {
		try {
			RpcFacade.setDefaultLocalAddress(BackupCoreFactory.getLocalRpcAddress());
			RpcFacade.setDefaultCoreServicesAddress(null);
			Manager mgr = Manager.getInstance();
			mgr.registerService(createServiceProxy());			
			mgr.setBackupSetManager(new BackupSetManagerClientImpl(mgr.getCoreFactory().getBackupTreeService()));			
			// The return value is unused; the call only makes sure the filter factory singleton
			// exists.
			FilterFactory.getInstance();
			RpcFacade.client(MainRpcServices.class).test("Ping...");
			BackupCoreFactory.setupDone();
		} catch (Exception e) {
			String msg = CatchBlockUtil.getMessageBehindReflectiveMess(e);
			if ("Connection refused".equals(msg))
				msg += ", The backup client service may not be running.";

			System.out.println("Unable to initialize the RPC subsystem: " + msg);
			System.exit(5);
		}
	}
	
	/**
	 * Uses the CLI log settings file in the current working directory when it exists; otherwise
	 * log4j's basic console setup is used at WARN level.
	 */
	private static void initialiseLoggingSystem() {
		File logProperties =
			new File(System.getProperty("user.dir") + File.separatorChar
					+ AppFile.CLI_LOG_SETTINGS_FILE.getFilename());
		if (logProperties.exists())
			PropertyConfigurator.configure(
				logProperties.getAbsolutePath());
		else {
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.WARN);			
		}
	}	
	
	/**
	 * Sets the root logger, and the xml-rpc logger when one exists, to DEBUG when the
	 * debug-logging user setting is true and to WARN otherwise. This overrides the level chosen in
	 * initialiseLoggingSystem. Any failure exits with code 6.
	 */
	private static void initDebugLogging() {
		try {
			Level logLevel = UserSetting.JALVELIO_LOG_DEBUG.getBoolean(PropertyStore.getUserPropertyStore().getPropertiesAsMap()) ? Level.DEBUG : Level.WARN;
			LoggerRepository loggerRepository = LogManager.getLoggerRepository();
			loggerRepository.getRootLogger().setLevel(logLevel);
			// exists returns null instead of creating the logger, so the level is set only on a
			// logger that is already present.
			Logger logger = loggerRepository.exists("xml-rpc");
			if (logger != null)
				logger.setLevel(logLevel);			
		}
		catch (Exception e)	{
			System.out.println("Error initializing logging system: " + CatchBlockUtil.getMessageBehindReflectiveMess(e));
			System.exit(6);
		}
	}
	
	/**
	 * Returns true when main should stop. The default locale's files must exist. If only the
	 * current locale's files are missing, it switches to the default locale and continues. Any
	 * other throwable prints a message and also stops main.
	 */
	private static boolean initialiseLocale() {
		try {
			AppLocale.DEFAULT_LOCALE.verifyFilesExist();
			
			boolean revertToDefault = false;
			try {			
				AppLocale.getCurrent().verifyFilesExist();

			} catch(FileNotFoundException e) {
				System.out.println("Resource file missing: " + e.getMessage()
									+ ". Switching to default locale.");
				
				log.warn("File not found", e);
				revertToDefault = true;
			}
			if(revertToDefault) {
				AppLocale.setCurrent(AppLocale.DEFAULT_LOCALE);
			}
		} catch (FileNotFoundException e) {
			System.out.println("Resource file missing: " + e.getMessage());
			log.warn("File not found", e);
			return true;
		}
		catch (Throwable e) {
			System.out.println("Error initialising locale resources.");
			return true;
		}
		return false;
	}
	
	/**
	 * Runs before the regular parser, so these commands bypass it. If args is empty, args[0]
	 * throws ArrayIndexOutOfBoundsException, which prints usage and exits with code 3.
	 */
	private static void parseIcliCommandLineArguments(String[] args) {
		try
		{
			if (isIcliCommand(args)) {
				delegateToIcli(args);
				System.exit(0);
			}
			if ( args[0].equals( "icliport" ) )
			{
				System.out.println( UserSetting.SERVICE_PORT.getInt(Manager.getInstance().getCoreFactory().getUserSettings()) );
				System.exit(0);
			}
			if ( args[0].equals( "ports" ) )
			{
				UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
				System.out.println( String.format( "ICLI: %d\nXML-RPC Local: %d\nXML-RPC Remote: %d", UserSetting.SERVICE_PORT.getInt(settings), UserSetting.SERVICE_RPC_SERVER_LOCALHOST_PORT.getInt(settings), UserSetting.SERVICE_RPC_SERVER_PORT.getInt(settings) ) );
				System.exit( 0 );
			}
			// Loads plugins through a new PluginLoader, adds the workspace-persist plugin by hand,
			// and writes their details through this class's logger, so what appears depends on the
			// log configuration.
			if ( args[0].equals( "versions" ) )
			{
				System.out.println( "Main App="+Itq.from(AppGlobals.VERSION_COMPONENTS).concat(".") );
				PluginLoader loader = new PluginLoader(Manager.getInstance());
				loader.loadPlugins();
				loader.addPlugin(new WorkspacePersistPlugin());
				Iterator<Plugin> it = loader.getLoadedPlugins();
		
				PluginUtil.logPluginInfo(log, Itq.from(it));
				System.exit( 0 );
			}
			if ( args[0].equals( "settings" ) )
			{
				UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
				for ( UserSetting setting : UserSetting.values() )
				{
					System.out.println( String.format( "%s=%s", setting.getKey(), setting.getValue(settings) ) );
				}
				System.exit( 0 );
			}
		} catch( ArrayIndexOutOfBoundsException ai )
		{
			usage();
			System.exit( 3 );
		}
	}		
	
	/**
	 * Dispatches the parsed command. Any case that completes falls through to exit code 0, while
	 * Configure without an option and Unspecified print usage and exit early. Exceptions are
	 * reported and swallowed so control returns to main. XML-RPC errors print their message, and a
	 * SecurityException or an IOException whose message contains 401 prints an authentication
	 * hint. Other exceptions are only logged.
	 */
	private static void execute(CliServiceParserResult<CliServiceCommand> result) {
		try {
			switch (result.getCommand()) {
			case Configure:
				String configureOption = (String) result.getCommandChoices().get(CliServiceCommand.Configure);
				if (configureOption == null) {
					usage();
					System.exit(4);
				}
				configure(configureOption);				
				break;
			
			case Cancel:
				cancel();
				break;
			
			case Backup:
				// The third argument of each getOption call is the value used when that option was
				// not given, so a missing -backupset leaves guid null.
				Map<CliOption,Object> options = result.getCommandOptionChoices().get(CliServiceCommand.Backup);

				UUID guid = CliCommandOptionUtils.getOption(options, CliBackupOption.BackupSet, (UUID)null);
				boolean allowEmpty = CliCommandOptionUtils.getOption(options, CliBackupOption.AllowEmpty, false);

				backup(guid, allowEmpty);
				break;
			
			case Status:
				status();
				break;

			case Dates:
				dates();
				break;				
				
			case Restore:
				// Reuses the options variable declared in the Backup case, because all cases share
				// one switch scope.
				options = result.getCommandOptionChoices().get(CliServiceCommand.Restore);
				
				boolean original = CliCommandOptionUtils.getOption(options, CliRestoreOption.Original, false);
				boolean compression = CliCommandOptionUtils.getOption(options, CliRestoreOption.Compression, false);
				boolean overwrite = CliCommandOptionUtils.getOption(options, CliRestoreOption.Overwrite, false);
				boolean noPermission = CliCommandOptionUtils.getOption(options, CliRestoreOption.NoPermissions, false);
				boolean noEmptyFolders = CliCommandOptionUtils.getOption(options, CliRestoreOption.NoEmptyFolders, false);
				
				// Index 0 is the first entry in the list that dates prints, which the usage text
				// calls the last backup made.
				int restoreDateIdx = CliCommandOptionUtils.getOption(options, CliRestoreOption.RestoreDateIndex, 0);
				String restorePath = CliCommandOptionUtils.getOption(options, CliRestoreOption.RestorePath, (String)null);
				String filterPath = CliCommandOptionUtils.getOption(options, CliRestoreOption.FilterPath, (String)null);
				String filterExt = CliCommandOptionUtils.getOption(options, CliRestoreOption.FilterExtension, (String)null);
				Date filterDate = CliCommandOptionUtils.getOption(options, CliRestoreOption.FilterDate, (Date)null);

				// restoreEmpty is passed as the inverse of -noemptyfolders.
				restore(restoreDateIdx, restorePath, filterPath, filterExt, filterDate, original, compression, overwrite, noPermission, !noEmptyFolders);
				break;				
				
			case Update:
				update();
				break;
			case Unspecified:
				usage();
				System.exit( 2 );
				break;
			}			

			System.exit( 0 );

			usage();
			System.exit( 2 );

		} catch (XmlRpcException xrpc) {
			System.out.println("Error: " + xrpc.getMessage());
			log.warn("XMLRPC Exception", xrpc);

		} catch(SecurityException au) {
			System.out.println("Error: Authentication failed, check username and password");
			log.warn("Security Exception", au);
			
		} catch(IOException io) {
			log.warn("Exception", io);
			if (io.getMessage() != null && io.getMessage().contains("401"))
				System.out.println("Error: Authentication failed, check username and password");
			else
				System.out.println("Error: " + io.getMessage());
		} catch (Exception e)  {
			log.warn("Exception",e);
		}
	}
	
	/**
	 * Parses with Unspecified as the fallback command and CliServiceCommandPicker choosing the
	 * command. An unknown argument exits with code 2. A NoSuchElementException or CliException
	 * exits with code 3. The return statements after System.exit never run but are needed for the
	 * method to compile.
	 */
	private static CliServiceParserResult<CliServiceCommand> parseCommandLineArguments(String[] args) {
		try {
			
			CliServiceParser<CliServiceCommand> parser =
				new CliServiceParser<CliServiceCommand>(CliServiceCommand.class, CliServiceCommand.Unspecified, new CliServiceCommandPicker());
			
			CliServiceParserResult<CliServiceCommand> result = parser.parse(args);			
		
			// Exits on the first unknown argument, so any later unknown arguments are not logged.
			for (String argument : result.getUnknownArguments()) {
				log.error("Unknown argument: " + argument);
				usage();
				System.exit(2);
			}
			
			return result;
		} catch (NoSuchElementException nsee) {
			log.error("Missing argument!", nsee);
			usage();
			System.exit(3);
			return new CliServiceParserResult<CliServiceCommand>(CliServiceCommand.Unspecified);

		} catch(CliException e) {
			log.error("Parsing command line arguments failed!", e);
			usage();
			System.exit(3);			
			return new CliServiceParserResult<CliServiceCommand>(CliServiceCommand.Unspecified);
		}
	}
}
