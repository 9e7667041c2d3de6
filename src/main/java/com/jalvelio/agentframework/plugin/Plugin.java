package com.jalvelio.agentframework.plugin;

import java.util.Map;

/** A plug-in or service module loaded into the service, the console or the command line. */
public interface Plugin {

	/** @return the plug-in's UID in hex, e.g. "29" */
	String getHexUID();

	String getName();

	String getDescription();

	int getVersion();

	int getMinorVersion();

	int getBuildNumber();

	/** @return the versions of other components the plug-in was built for, e.g. "framework.version" */
	Map<String, String> dependencyMap();

	/** @return whether the plug-in stays out of the lists shown to the user */
	boolean isHidden();

	PluginMetaInfo getMetaInfo();

	/** @return the plug-in itself or an object it registered for the interface, else null */
	<T> T queryInterface(Class<T> type);

	void init() throws PluginException;

	void stop();
}
