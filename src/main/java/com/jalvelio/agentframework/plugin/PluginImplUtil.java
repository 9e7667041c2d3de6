package com.jalvelio.agentframework.plugin;

import java.io.IOException;

/** What the framework offers a plug-in at backup start: the plug-in itself and its persistent settings. */
public abstract class PluginImplUtil {

	public abstract Plugin getEntryPoint();

	public abstract PluginMetaInfo getInfo();

	/** @return the settings saved last, or null */
	public abstract <T> T loadSettings(Class<T> settingsClass) throws IOException;

	public abstract void saveSettings(Object settings) throws IOException;
}
