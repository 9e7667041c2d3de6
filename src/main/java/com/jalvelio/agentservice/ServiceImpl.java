/*
 * Acts as the service's central object: init registers it with the Manager, loads plugins from the
 * loader and from Spring ModuleBase beans, and may start the remote XML-RPC server, while shutDown
 * stops that server, the running task and the plugins. Backups and update checks are built as
 * tasks, given the processor's before and after done listeners and offered to the TaskProcessor,
 * which reports whether they were queued. The update task downloads, may wait while paused, then
 * launches the installer jar in a new JVM. The MainRpcServices methods forward to an
 * RpcServiceProxy built on this instance. Spring must call setApplicationContext before init,
 * since plugin loading, backup tasks and the RPC web context read that context.
 */
package com.jalvelio.agentservice;

import com.google.common.base.Strings;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.core.PluginQuery;
import com.jalvelio.agentframework.core.Service;
import com.jalvelio.agentframework.localcomms.MainRpcServices;
import com.jalvelio.agentframework.plugin.ModuleBase;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginLoader;
import com.jalvelio.agentframework.plugin.PluginMetaInfo;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.rpc.RpcException;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.spcomms.NoUpdateException;
import com.jalvelio.agentframework.spcomms.SpConnectionI;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.TaskState;
import com.jalvelio.agentservice.backup.BackupTask;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.icli.IcliExtentions;
import com.jalvelio.agentservice.tasks.TaskProcessor;
import com.jalvelio.agentservice.xmlrpc.RpcServiceProxy;
import com.jalvelio.net.TunnelConnector;
import com.jalvelio.util.net.Proxy;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The service core (Spring bean "backupService"): loads the plug-ins and service modules, queues backups and other
 * tasks on the {@link TaskProcessor}, checks for and installs client updates and runs the remote management XML-RPC
 * server.
 */
public class ServiceImpl implements Service, ApplicationContextAware {

	private static final Logger log = Logger.getLogger(ServiceImpl.class);

	/**
	 * Set by init and read by getInstance from any thread; volatile so other threads see the value
	 * init stored.
	 */
	private static volatile ServiceImpl instance;

	private final TaskProcessor taskProcessor;

	private final Manager manager = Manager.getInstance();

	private final IcliExtentions icliExtentions = new IcliExtentions();

	private final RpcServiceProxy rpcServices = new RpcServiceProxy(this);

	/**
	 * Set by Spring; init, backup tasks and the remote RPC server all read it, so init must not
	 * run before it is set.
	 */
	private ApplicationContext applicationContext;

	/**
	 * Empty until loadPlugins replaces it, so shutDown or getPluginQuery before init find no
	 * plugins.
	 */
	private List<Plugin> plugins = new ArrayList<Plugin>();

	/**
	 * Non-null only while a started server runs; start and stop are synchronized on this instance
	 * and check it so no second server is made.
	 */
	private Server remoteRpcServer;

	/**
	 * The latest update task, guarded by this instance's lock; null when none was made or after
	 * cancelUpdate.
	 */
	private UpdateTask updateTask;

	public ServiceImpl(TaskProcessor taskProcessor) {
		this.taskProcessor = taskProcessor;
	}

	/** The service of this process. */
	public static ServiceImpl getInstance() {
		// Throws before init has run rather than returning null.
		if (instance == null)
			throw new IllegalStateException("The service is not started");
		return instance;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	/** Registers the service, loads the plug-ins and modules and starts the remote RPC server if configured. */
	public void init() {
		// Published first so code reached during plugin loading can already call getInstance.
		instance = this;
		manager.registerService(this);
		manager.register(IcliExtentions.class, icliExtentions);
		loadPlugins();
		// A failure to start the remote server is logged and not thrown, so the service still runs
		// with its plugins.
		if (UserSetting.SERVICE_RPC_SERVER_START.getBoolean(getUserSettings())) {
			try {
				startRemoteRpcServer();
			} catch (Exception e) {
				log.error("Could not start the remote RPC server", e);
			}
		}
	}

	private void loadPlugins() {
		PluginLoader loader = new PluginLoader(manager);
		loader.loadPlugins();
		// Spring beans of type ModuleBase are added as plugins after those the loader found
		// itself.
		for (ModuleBase module : applicationContext.getBeansOfType(ModuleBase.class).values())
			loader.addPlugin(module);
		plugins = loader.getPluginList();
		BackupCoreFactory.getContext().setPluginList(plugins);
		PluginFeatureRegistrar registrar = new PluginFeatureRegistrar(manager, icliExtentions);
		// Features are registered one plugin at a time, so a plugin that throws is logged and the
		// rest still register.
		for (Plugin plugin : plugins) {
			try {
				registrar.registerPluginFeatures(plugin);
			} catch (RuntimeException e) {
				log.error("Could not register the features of plug-in " + plugin.getName(), e);
			}
		}
		PluginUtil.logPluginInfo(log, plugins);
	}

	/** Stops the servers and plug-ins and cancels the running task. */
	public void shutDown(long threadId) {
		log.info("Service shutting down (requested by thread " + threadId + ")");
		// The remote server goes first so no new remote call arrives while the running task is
		// cancelled and plugins stop.
		stopRemoteRpcServer();
		taskProcessor.cancelTask();
		// Each plugin stops in its own try, so one that throws does not keep the others running.
		for (Plugin plugin : plugins) {
			try {
				plugin.stop();
			} catch (RuntimeException e) {
				log.error("Could not stop plug-in " + plugin.getName(), e);
			}
		}
	}

	public PluginQuery getPluginQuery() {
		return new PluginQuery(plugins);
	}

	/** The main RPC services as the service itself serves them. */
	public MainRpcServices getRpcServices() {
		return rpcServices;
	}

	// --- tasks ---

	/** Queues a backup of the default backup set. */
	public void backupNow() {
		// Checks for an empty set (checkEmpty true); whether the task was queued is not returned.
		backupNow(BackupSetManagerFactory.getInstance().getDefaultBackupSet(), true);
	}

	/** Queues a backup of the backup set; false when it is unknown or already queued. */
	public boolean backupNow(BackupSetId id, boolean checkEmpty) {
		// Any exception, from looking up the set or from queuing, is logged as not found and gives
		// false.
		try {
			return backupNow(BackupSetManagerFactory.getInstance().getBackupSet(id), checkEmpty);
		} catch (Exception e) {
			log.error("Backup set " + id + " not found", e);
			return false;
		}
	}

	/** Queues a backup of the backup set; false when it is already queued or running. */
	public boolean backupNow(BackupSetI backupSet, boolean checkEmpty) {
		BackupTask task = new BackupTask(backupSet, checkEmpty, null, applicationContext);
		// The processor's listeners are attached before offering, so they are in place whenever
		// the task ends.
		task.setBeforeDoneListener(taskProcessor.getBeforeTaskDoneListener());
		task.setAfterDoneListener(taskProcessor.getAfterTaskDoneListener());
		// The set is marked before the offer, whether or not the offer then succeeds.
		backupSet.setQueuedOrBusyWithBackup(true);
		boolean queued = taskProcessor.offer(task);
		if (!queued)
			log.info("A backup of " + backupSet.getName() + " is already queued or running");
		return queued;
	}

	@Override
	public void cancelTask() {
		taskProcessor.cancelTask();
	}

	public AbstractServiceTask getCurrentTask() {
		return taskProcessor.getCurrentTask();
	}

	/** The queued tasks. */
	public Iterable<Task> getTasks() {
		return taskProcessor.getTasks();
	}

	public boolean queuedOrRunning(AbstractServiceTask task) {
		return taskProcessor.queuedOrRunning(task);
	}

	public String getLastBackupMsg() {
		return taskProcessor.getLastBackupMsg();
	}

	public List<String> getLastMessages() {
		return taskProcessor.getLastMessages();
	}

	@Override
	public BackupSetId getCurrentBackup() {
		return taskProcessor.getCurrentBackup();
	}

	// --- update ---

	/** Queues an update check and download; false when one is already queued or running. */
	@Override
	public synchronized boolean checkForUpdate() {
		// A new task is made only when the previous one is neither queued nor running; a finished
		// or cancelled one is replaced.
		if (updateTask != null && taskProcessor.queuedOrRunning(updateTask))
			return false;
		updateTask = new UpdateTask();
		updateTask.setBeforeDoneListener(taskProcessor.getBeforeTaskDoneListener());
		updateTask.setAfterDoneListener(taskProcessor.getAfterTaskDoneListener());
		return taskProcessor.offer(updateTask);
	}

	/** Holds the installation of a downloaded update until {@link #continueUpdate()}. */
	public synchronized void pauseUpdate() {
		// Without an update task this does nothing; setPaused notifies the task, so a paused
		// doTask resumes once continueUpdate clears the flag.
		if (updateTask != null)
			updateTask.setPaused(true);
	}

	public synchronized void continueUpdate() {
		if (updateTask != null)
			updateTask.setPaused(false);
	}

	/** Cancels the update check, download or pending installation. */
	public synchronized void cancelUpdate() {
		if (updateTask == null)
			return;
		// Setting the cancel flag also wakes a paused download out of its wait.
		updateTask.cancelTask();
		// The processor is asked to cancel only when the update is its current task, so another
		// running task is left alone.
		if (getCurrentTask() == updateTask)
			taskProcessor.cancelTask();
		// Cleared so the next checkForUpdate builds a fresh task.
		updateTask = null;
	}

	/** Runs the downloaded update jar of the install directory; the installer restarts the service. */
	@Override
	public boolean startUpdateInstall(String fileName) {
		File installDir = Files.getInstallDir();
		File jar = new File(installDir, fileName);
		// fileName must name an existing file directly in the install folder: "update1.jar"
		// passes, while "lib/update1.jar" has parent installDir/lib and is refused, as is a folder
		// or a missing file.
		if (!jar.getParentFile().equals(installDir) || !jar.isFile()) {
			log.error("No update file " + jar);
			return false;
		}
		// The installer runs on the same Java installation as this service.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		try {
			// The working folder is the install folder so the bare jar name resolves there; the
			// child shares this process's streams, and the call returns once the process starts,
			// without waiting for it.
			new ProcessBuilder(java, "-jar", jar.getName()).directory(installDir).inheritIO().start();
			log.info("Update installation started: " + jar);
			return true;
		} catch (IOException e) {
			log.error("Could not start the update installation " + jar, e);
			return false;
		}
	}

	/** Downloads the update files from the storage platform and installs them unless paused or cancelled. */
	@TaskId(10)
	private class UpdateTask extends AbstractServiceTask {
		/**
		 * Both flags are set by other threads under this task's lock and read by doTask; volatile
		 * lets the catch block read cancelled without the lock.
		 */
		private volatile boolean paused;
		private volatile boolean cancelled;

		UpdateTask() {
			super(5);
			setTaskMessage("Checking for updates");
		}

		synchronized void setPaused(boolean paused) {
			this.paused = paused;
			// Wakes doTask from its pause wait so it rechecks both flags.
			notifyAll();
		}

		/** Ends a running check at once: the interrupt does not end a blocking socket read, closing its socket does. */
		@Override
		public synchronized void cancelTask() {
			cancelled = true;
			// Set even for a task that is not yet running, so doTask installs nothing when it
			// reaches its check; notifyAll ends a paused wait.
			notifyAll();
			// The connection is only closed for a running task, since only then is its thread in
			// the download.
			if (getTaskState() != TaskState.RUNNING)
				return;
			super.cancelTask();
			try {
				TunnelConnector.close(taskThread);
			} catch (IOException e) {
				log.debug("Could not close the update connection", e);
			}
		}

		@Override
		public void doTask() {
			File installDir = Files.getInstallDir();
			try {
				SpConnectionI client = BackupCoreFactory.getBackupClient();
				client.setShowProgress(false); // the download keeps no transfer statistics
				// The client is initialised and opened before the update is fetched into the
				// install folder.
				client.init();
				client.open();
				client.retrieveUpdate(installDir);
				// The loop runs under this task's lock; wait releases it so setPaused and
				// cancelTask can get in and notify.
				synchronized (this) {
					while (paused && !cancelled) {
						setSubTaskDescription("Update installation paused");
						wait();
					}
				}
				// Installation starts only when not cancelled, and only for update1.jar in the
				// install folder.
				if (cancelled) {
					setTaskMessage("Update cancelled");
				} else if (startUpdateInstall("update1.jar")) {
					setTaskMessage("Installing update");
				} else {
					// Error code 2 marks a failed installation start, while 1 below marks a failed
					// check.
					errorCode = 2;
					setTaskMessage("Update installation failed");
				}
			} catch (NoUpdateException e) {
				setTaskMessage("No update available");
			} catch (InterruptedException | InterruptedIOException e) {
				setTaskMessage("Update cancelled");
			} catch (Exception e) {
				// Closing the connection in cancelTask makes the download throw; with the flag set
				// this is a cancel and is not logged as an error.
				if (cancelled) {
					setTaskMessage("Update cancelled");
					return;
				}
				log.error("Update check failed", e);
				errorCode = 1;
				setTaskMessage("Update check failed: " + e.getMessage());
			}
		}
	}

	// --- remote management RPC server ---

	/** Serves XML-RPC on SERVICE_RPC_SERVER_PORT to the storage platform or custom management (basic auth). */
	public synchronized void startRemoteRpcServer() throws Exception {
		// A second call while the server runs does nothing.
		if (remoteRpcServer != null)
			return;
		UserSettings settings = getUserSettings();
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setPort(UserSetting.SERVICE_RPC_SERVER_PORT.getInt(settings));
		// Unless told to bind all addresses, the connector listens only on the configured address.
		if (!UserSetting.SERVICE_RPC_SERVER_BINDALL.getBoolean(settings))
			connector.setHost(UserSetting.SERVICE_RPC_SERVER_ADDRESS.getString(settings));
		server.addConnector(connector);

		WebAppContext context = new WebAppContext();
		// The web context gets only the XML-RPC configuration, built with the Spring context.
		context.setConfigurations(new org.eclipse.jetty.webapp.Configuration[] {
				new JettyXmlRpcConfiguration(applicationContext) });
		// In Jetty this lets a request to the bare context path be served instead of redirected to
		// the path with a trailing slash.
		context.setAllowNullPathInfo(true);

		// Every request passes this wrapper before the web context: the Authorization header is
		// set as the remote credentials, checked, and reset afterwards.
		HandlerWrapper authentication = new HandlerWrapper() {
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest request,
					HttpServletResponse response) throws IOException, ServletException {
				// a remote call without credentials is not a local one: "" is refused
				RpcServiceProxy.setRemoteCredentials(Strings.nullToEmpty(request.getHeader("Authorization")));
				try {
					RpcServiceProxy.authenticate("remote XML-RPC");
					super.handle(target, baseRequest, request, response);
				} catch (SecurityException e) {
					response.setHeader("WWW-Authenticate", "Basic realm=\"service\"");
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					baseRequest.setHandled(true);
				} finally {
					// Reset whether the call passed or was refused.
					RpcServiceProxy.setRemoteCredentials(null);
				}
			}
		};
		authentication.setHandler(context);
		server.setHandler(authentication);
		server.start();
		// Stored only after start succeeds, so a failed start leaves null and can be retried.
		remoteRpcServer = server;
		log.info("Remote RPC server listening on port " + connector.getPort());
	}

	public synchronized void stopRemoteRpcServer() {
		if (remoteRpcServer == null)
			return;
		try {
			remoteRpcServer.stop();
			log.info("Remote RPC server stopped");
		} catch (Exception e) {
			log.error("Could not stop the remote RPC server", e);
		}
		// Cleared even when stop fails, so a later start builds a new server.
		remoteRpcServer = null;
	}

	// --- Service ---

	@Override
	public String getBinaryProtocolHost() {
		// "service.address" falls back to the loopback address when unset.
		return getUserSettings().getString("service.address", "127.0.0.1");
	}

	@Override
	public int getBinaryProtocolPort() {
		return UserSetting.SERVICE_PORT.getInt(getUserSettings());
	}

	@Override
	public Map<String, Object> getPluginInfo(String pluginId) {
		Map<String, Object> info = new HashMap<String, Object>();
		// The map is filled for each plugin with the uid; with none it stays empty, and a later
		// match overwrites an earlier one.
		for (Plugin plugin : getPluginQuery().qByUid(pluginId).it()) {
			PluginMetaInfo meta = plugin.getMetaInfo();
			info.put("uid", meta.getHexUid());
			info.put("name", meta.getName());
			info.put("shortName", meta.getShortName());
			info.put("description", meta.getDescription());
			// Version is major.minor, so 3 and 2 give "3.2".
			info.put("version", meta.getMajorVersion() + "." + meta.getMinorVersion());
			info.put("build", meta.getBuildNumber());
		}
		return info;
	}

	private static UserSettings getUserSettings() {
		return BackupCoreFactory.getUserSettingsManager().getUserSettings();
	}

	// --- MainRpcServices, served by the RPC services ---

	@Override
	public void test(String text) {
		// This and each method below forwards to rpcServices, which was built with this service.
		rpcServices.test(text);
	}

	@Override
	public int startSpecificBackup(String backupSetGuid, boolean allowEmpty) {
		return rpcServices.startSpecificBackup(backupSetGuid, allowEmpty);
	}

	@Override
	public Map<String, Object> getServiceStatusBean() {
		return rpcServices.getServiceStatusBean();
	}

	@Override
	public List<Date> getBackupDates() {
		return rpcServices.getBackupDates();
	}

	@Override
	public void startRestore(Map<String, Object> options) {
		rpcServices.startRestore(options);
	}

	@Override
	public String getBackupSetXML(BackupSetId backupSetId) {
		return rpcServices.getBackupSetXML(backupSetId);
	}

	@Override
	public void selectDefaultBackupSetNode(String path) {
		rpcServices.selectDefaultBackupSetNode(path);
	}

	@Override
	public void deselectDefaultBackupSetNode(String path) {
		rpcServices.deselectDefaultBackupSetNode(path);
	}

	@Override
	public List<String> getGlobalFileExclusions() {
		return rpcServices.getGlobalFileExclusions();
	}

	@Override
	public List<String> getGlobalFolderExclusions() {
		return rpcServices.getGlobalFolderExclusions();
	}

	@Override
	public void setGlobalExclusions(List<String> files, List<String> folders) throws RpcException {
		rpcServices.setGlobalExclusions(files, folders);
	}

	@Override
	public Map<String, Object> getSystemSettings() {
		return rpcServices.getSystemSettings();
	}

	@Override
	public Map<String, Object> getProfiledSystemSettings() {
		return rpcServices.getProfiledSystemSettings();
	}

	@Override
	public void setSystemSettings(Map<String, Object> settings) {
		rpcServices.setSystemSettings(settings);
	}

	@Override
	public void setSystemProxy(Proxy proxy) {
		rpcServices.setSystemProxy(proxy);
	}

	@Override
	public boolean isChangeJournalSupported() {
		return rpcServices.isChangeJournalSupported();
	}

	@Override
	public String executeRequest(String request) {
		return rpcServices.executeRequest(request);
	}

	@Override
	public String startCreateAccountTask(String server, String group, String groupKey, String account,
			String password, String key, Map<String, Object> properties) {
		return rpcServices.startCreateAccountTask(server, group, groupKey, account, password, key, properties);
	}

	@Override
	public String startReconnectAccountTask(String server, String group, String groupKey, String account,
			String password, String key, Map<String, Object> properties) {
		return rpcServices.startReconnectAccountTask(server, group, groupKey, account, password, key, properties);
	}

	@Override
	public String startChangeAccountPasswordTask(String oldPassword, String newPassword) {
		return rpcServices.startChangeAccountPasswordTask(oldPassword, newPassword);
	}

	@Override
	public String startChangeEncryptionKeyTask(String oldKey, String newKey) {
		return rpcServices.startChangeEncryptionKeyTask(oldKey, newKey);
	}

	@Override
	public String startRetrieveSettingsTask() {
		return rpcServices.startRetrieveSettingsTask();
	}
}
