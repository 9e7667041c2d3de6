/*
 * Hooks a plugin's optional capabilities into the agent framework. For each capability interface
 * the plugin exposes through PluginUtil.queryPluginInterface, it hands the implementation to the
 * matching framework facility and skips capabilities the plugin lacks. A backup start listener is
 * wrapped in a backup event listener that filters for start events and builds a context from the
 * backup processor. iCLI classes and objects go to the shared IcliExtentions, Eq objects go to the
 * global Eq registry, and archive index and tx info stores are passed to Manager.override.
 */
package com.jalvelio.agentservice;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;
import com.jalvelio.agentframework.backup.BackupProcessor;
import com.jalvelio.agentframework.backup.BackupStartListener;
import com.jalvelio.agentframework.backup.ana.BackupAnalysisI;
import com.jalvelio.agentframework.backup.tx.TxInfoStore;
import com.jalvelio.agentframework.core.EqSupport;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.icli.IcliSupport;
import com.jalvelio.agentframework.index.restore.ArchiveIndexStore;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginImplUtil;
import com.jalvelio.agentframework.plugin.PluginMetaInfo;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentservice.icli.IcliExtentions;
import com.jalvelio.util.eq.Eq;
import com.jalvelio.util.eq.EqObject;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.invoke.itql.Itq;

import java.io.IOException;

import org.apache.log4j.Logger;

public class PluginFeatureRegistrar
{
	private static Logger logger = Logger.getLogger(ServiceImpl.class);
	private final Manager manager;
	private final IcliExtentions icliExtentions;

	/**
	 * Both dependencies are required; a null for either throws ArgumentNullException.
	 */
	public PluginFeatureRegistrar(Manager manager, IcliExtentions icliExtentions)
	{
		if (manager == null) {
			throw new ArgumentNullException("manager");
		}
		
		if (icliExtentions == null) {
			throw new ArgumentNullException("icliExtentions");
		}
		
		this.manager = manager;
		this.icliExtentions = icliExtentions;
	}
	
	/**
	 * The plugin's UID and name are read before any registration, so a null plugin fails before
	 * anything is registered. Calling this twice for one plugin adds a second backup event
	 * listener.
	 */
	public void registerPluginFeatures(final Plugin plugin)
	{
		String pluginUid = plugin.getHexUID();
		String pluginName = plugin.getName();

		// backup start listener
		registerBackupStartListener(plugin);
		
		// iCLI
		registerIcliSupport(plugin, pluginName);
		
		// eq
		registerEqSupport(plugin, pluginName);
		
		// xml rpc
		registerXmlRpcExtentions(plugin, pluginName, pluginUid);
		
		// arch index
		overrideArchiveIndexStore(plugin, pluginName);
		
		// tx info
		overrideTxInfoStore(plugin, pluginName);
	}

	private void overrideTxInfoStore(Plugin plugin, String pluginName)
	{
		// A null result skips the override; otherwise the plugin's store is passed to the manager
		// as the TxInfoStore implementation.
		TxInfoStore txStore = PluginUtil.queryPluginInterface(plugin, TxInfoStore.class);
		if (txStore != null) {
			logger.info("Registering tx info store support for plugin: " + pluginName);
			manager.override(TxInfoStore.class, txStore);
		}
	}

	private void overrideArchiveIndexStore(Plugin plugin, String pluginName)
	{
		// Handled the same way as the tx info store: registered only when the plugin provides one.
		ArchiveIndexStore store = PluginUtil.queryPluginInterface(plugin, ArchiveIndexStore.class);
		if (store != null) {
			logger.info("Registering index store support for plugin: " + pluginName);
			manager.override(ArchiveIndexStore.class, store);
		}
	}

	private void registerXmlRpcExtentions(Plugin plugin, String pluginName, String pluginUid)
	{
	}
	
	private void registerEqSupport(Plugin plugin, String pluginName)
	{
		EqSupport eqSupport = PluginUtil.queryPluginInterface(plugin, EqSupport.class);
		if (eqSupport == null) {
			return;
		}
			
		logger.info("Registering Eq support for plugin: " + pluginName);
		// Each object the plugin registers is forwarded unchanged, with its name and aliases, to
		// the global Eq registry.
		eqSupport.registerEqObjects(new EqSupport.Registry()
		{
			@Override
			public void registerObject(EqObject object, String name, String... aliases)
			{
				Eq.registerObject(object, name, aliases);
			}
		});
	}
	
	private void registerIcliSupport(Plugin plugin, String pluginName)
	{
		IcliSupport icliSupport = PluginUtil.queryPluginInterface(plugin, IcliSupport.class);
		if (icliSupport == null) {
			return;
		}
		logger.info("Registering ICLI support for plugin: " + pluginName);

		// All iCLI classes are registered before any iCLI objects.
		for(Class<?> cl : Itq.from(icliSupport.getIcliClasses()))
		{
			icliExtentions.registerClass(cl);
		}

		for(Object o : Itq.from(icliSupport.getIcliObjects()))
		{
			icliExtentions.registerObject(o);
		}
	}

	private void registerBackupStartListener(final Plugin plugin)
	{
		final BackupStartListener backupStartListener = PluginUtil.queryPluginInterface(plugin,
				BackupStartListener.class);
		if (backupStartListener == null) {
			return;
		}

		// One listener is added per call and receives every backup event from the dispatcher; the
		// plugin's own listener is invoked only from inside it.
		manager.getCoreFactory().getBackupEventDispatcher().add(new BackupEventListener()
		{
			@Override
			public void handleBackupEvent(BackupEvent backupEvent)
			{
				// only react to the backup start event
				if (backupEvent.getId() != 1) {
					return;
				}
				// The event source must be a BackupProcessor, or the cast throws. The processor
				// and backup set are captured so the context returns this event's values.
				final BackupProcessor backupProcessor = (BackupProcessor) backupEvent.getSource();
				final BackupSetI backupset = backupEvent.getBackupSet();
				backupStartListener.onBackupStart(new BackupStartListener.Context()
				{
					@Override
					public com.jalvelio.agentframework.logging.Logger getLogger()
					{
						return backupProcessor.getLogger();
					}

					@Override
					public PluginImplUtil getPluginSpUtil()
					{
						// A new helper is built on each call. Settings are saved and loaded
						// through this plugin's own meta info, so each plugin reads and writes its
						// own settings.
						return new PluginImplUtil()
						{
							@Override
							public void saveSettings(Object settings) throws IOException
							{
								PluginUtil.saveSettings(getInfo(), settings);
							}

							@Override
							public <T> T loadSettings(Class<T> settingsClass) throws IOException
							{
								return PluginUtil.loadSettings(getInfo(), settingsClass);
							}

							@Override
							public Plugin getEntryPoint()
							{
								return plugin;
							}

							@Override
							public PluginMetaInfo getInfo()
							{
								return plugin.getMetaInfo();
							}
						};
					}

					@Override
					public BackupSetI getBackupSet()
					{
						return backupset;
					}

					@Override
					public BackupAnalysisI getBackupAnalysis()
					{
						// The analysis is read from the processor's stats each time the getter is
						// called, not captured when the event arrived.
						return backupProcessor.getBackupStats().backupAnalysis;
					}
				});
			}
		});
	}
}
