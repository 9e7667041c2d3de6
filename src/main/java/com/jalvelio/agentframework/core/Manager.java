package com.jalvelio.agentframework.core;

import com.jalvelio.agentframework.icli.IcliExecutor;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.rpc.RpcListener;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.spcomms.SpConnectionFactory;
import com.jalvelio.agentservice.RootApplicationContextSingleton;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.util.eq.Eq;
import com.jalvelio.util.eq.EqSyntaxError;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * The process-wide registry shared by the service, the console and the command line: implementations by type, the
 * core factory, the backup set manager, the service proxy, the user interface, and refresh/shutdown/RPC listeners.
 */
public final class Manager {

	private static final Logger log = Logger.getLogger(Manager.class);

	private static final String CORE_FACTORY_CLASS = "com.jalvelio.agentservice.factory.BackupCoreFactory";

	private static final Manager INSTANCE = new Manager();

	private final Map<Class<?>, Object> registry = new ConcurrentHashMap<Class<?>, Object>();

	private final List<Runnable> guiRefreshTasks = new CopyOnWriteArrayList<Runnable>();

	private final List<Runnable> shutDownTasks = new CopyOnWriteArrayList<Runnable>();

	private final List<RpcListener> rpcListeners = new CopyOnWriteArrayList<RpcListener>();

	private volatile CoreFactory coreFactory;

	private volatile BackupSetManagerI backupSetManager;

	private volatile Service service;

	private volatile Object userInterface;

	private Manager() {
		Runtime.getRuntime().addShutdownHook(new Thread("Manager shutdown tasks") {
			@Override
			public void run() {
				for (Runnable task : shutDownTasks)
					runSafely(task);
			}
		});
	}

	public static Manager getInstance() {
		return INSTANCE;
	}

	/** Registers the implementation of a type; a type is registered once (see {@link #override}). */
	public <T> void register(Class<T> type, T impl) {
		if (registry.putIfAbsent(type, impl) != null)
			throw new IllegalStateException(type.getName() + " is already registered");
	}

	/** Registers the implementation of a type in place of any former one. */
	public <T> void override(Class<T> type, T impl) {
		registry.put(type, impl);
	}

	/** The registered implementation of a type, else the service's bean of that type. */
	public <T> T get(Class<T> type) {
		Object result = registry.get(type);
		if (result != null)
			return type.cast(result);
		ApplicationContext context = springContext();
		if (context == null)
			throw new IllegalStateException("No implementation of " + type.getName() + " registered");
		return context.getBean(type);
	}

	/** The implementation of a type known under a bean name: a registered one, else the service's bean. */
	public <T> T get(String beanName, Class<T> type) {
		for (Map.Entry<Class<?>, Object> entry : registry.entrySet()) {
			String name = entry.getKey().getSimpleName();
			if (type.isInstance(entry.getValue()) && beanName.equalsIgnoreCase(name))
				return type.cast(entry.getValue());
		}
		ApplicationContext context = springContext();
		if (context == null)
			throw new IllegalStateException("No bean '" + beanName + "' of " + type.getName() + " registered");
		return context.getBean(beanName, type);
	}

	private static ApplicationContext springContext() {
		try {
			return RootApplicationContextSingleton.getInstance().getApplicationContext();
		} catch (IllegalStateException notStarted) {
			return null;
		}
	}

	public void setCoreFactory(CoreFactory coreFactory) {
		this.coreFactory = coreFactory;
	}

	/** The core factory; loading the service's factory class sets it up. */
	public CoreFactory getCoreFactory() {
		if (coreFactory == null) {
			try {
				Class.forName(CORE_FACTORY_CLASS, true, Manager.class.getClassLoader());
			} catch (ClassNotFoundException | LinkageError x) {
				throw new IllegalStateException("Core factory not available", x);
			}
		}
		return coreFactory;
	}

	public RunContextI getContext() {
		return getCoreFactory().getContext();
	}

	public SpConnectionFactory getClientFactory() {
		return getCoreFactory().getClientFactory();
	}

	public void setBackupSetManager(BackupSetManagerI backupSetManager) {
		this.backupSetManager = backupSetManager;
	}

	/** The backup set manager set by the console, else the service's own. */
	public BackupSetManagerI getBackupSetManager() {
		BackupSetManagerI result = backupSetManager;
		return result != null ? result : BackupSetManagerFactory.getInstance();
	}

	public static Boolean hasMultipleBackupSets() {
		return getInstance().getBackupSetManager().hasMultipleBackupSets();
	}

	public void registerService(Service service) {
		this.service = service;
	}

	public Service getService() {
		if (service == null)
			throw new IllegalStateException("No service registered");
		return service;
	}

	public void registerUserInterface(Object userInterface) {
		this.userInterface = userInterface;
	}

	public Object getUserInterface() {
		return userInterface;
	}

	public static boolean isServerEdition() {
		return getInstance().getContext().isServerEdition();
	}

	public static PluginQuery pluginQuery() {
		return getInstance().getContext().getPluginQuery();
	}

	public Plugin[] getRegisteredPlugins() {
		List<Plugin> plugins = getContext().getPluginList();
		return plugins.toArray(new Plugin[plugins.size()]);
	}

	public Plugin getPluginByUID(String uid) {
		return getContext().getPluginById(uid);
	}

	public Plugin getPluginByName(String name) {
		for (Plugin plugin : getContext().getPluginList())
			if (plugin.getName().equalsIgnoreCase(name))
				return plugin;
		return null;
	}

	/** Runs an ICLI command (a format pattern and its arguments) and answers its output. */
	public String icli(String requestFormat, Object... params) {
		return get(IcliExecutor.class).icli(requestFormat, params);
	}

	/** Evaluates an environment query such as "Linux and jvm &lt; 1.8". */
	public boolean environmentQuery(String expression) throws EqSyntaxError {
		return Eq.query(expression);
	}

	public void addGuiRefreshTask(Runnable task) {
		guiRefreshTasks.add(task);
	}

	public void fireGuiRefresh() {
		for (Runnable task : guiRefreshTasks)
			runSafely(task);
	}

	/** Adds a task run when the process ends. */
	public void addShutDownTask(Runnable task) {
		shutDownTasks.add(task);
	}

	public void addRpcListener(RpcListener listener) {
		rpcListeners.add(listener);
	}

	public void removeRpcListener(RpcListener listener) {
		rpcListeners.remove(listener);
	}

	/** Tells the RPC listeners that calls to the service fail or work again. */
	public void fireRpcStatusChanged(boolean connected, Throwable cause) {
		for (RpcListener listener : rpcListeners)
			listener.rpcStatusChanged(connected, cause);
	}

	private static void runSafely(Runnable task) {
		try {
			task.run();
		} catch (RuntimeException x) {
			log.error("Task " + task + " failed", x);
		}
	}
}
