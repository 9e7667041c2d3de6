/*
 * Declares the process's shared objects: account and user settings, the event dispatcher,
 * selection tree, filter manager, index model, RPC services, defaults and run context. Callers
 * reach them through Manager.getCoreFactory(), which loads the service's factory class when none
 * is set yet, expecting that class to register itself.
 */
package com.jalvelio.agentframework.core;

import com.jalvelio.agentframework.backup.BackupEventDispatcher;
import com.jalvelio.agentframework.defaultsettings.AppDefaultsI;
import com.jalvelio.agentframework.gui.GuiSettings;
import com.jalvelio.agentframework.index.IndexModel;
import com.jalvelio.agentframework.localcomms.MainRpcServices;
import com.jalvelio.agentframework.plugin.PluginCatalogue;
import com.jalvelio.agentframework.rpc.RpcException;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.agentframework.selection.filters.FilterManagerI;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.spcomms.SpConnectionFactory;
import com.jalvelio.util.os.OsUtils;

import java.io.IOException;
import java.util.Properties;

/**
 * The process's factory of shared objects. The service's BackupCoreFactory provides it (as a proxy onto its
 * static methods) and registers it with {@link Manager#setCoreFactory(CoreFactory)}.
 */
public interface CoreFactory {

	Properties getAccountSettings();

	void saveAccountSettings();

	/**
	 * This overload takes the Properties to save, while the one above takes none.
	 */
	void saveAccountSettings(Properties settings);

	BackupEventDispatcher getBackupEventDispatcher();

	/**
	 * Only this getter and saveUserSettings declare checked exceptions, so only these two calls
	 * need handling for RpcException or IOException.
	 */
	SelectionTreeI getBackupTreeService() throws RpcException, IOException;

	SpConnectionFactory getClientFactory();

	RunContextI getContext();

	AppDefaultsI getDefaults();

	FilterManagerI getFilterManager();

	GuiSettings getGUISettings();

	IndexModel getIndexModel();

	OsUtils getOSUtils();

	MainRpcServices getRpcServices();

	UserSettings getUserSettings();

	void saveUserSettings() throws IOException;

	boolean isDisplayAdvert();

	/**
	 * Tells whether the given catalogue plugin is installed.
	 */
	boolean isPluginInstalled(PluginCatalogue plugin);
}
