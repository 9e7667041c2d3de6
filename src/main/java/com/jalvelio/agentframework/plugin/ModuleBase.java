package com.jalvelio.agentframework.plugin;

import com.jalvelio.agentframework.core.AppGlobals;
import com.jalvelio.agentframework.core.Manager;

/** The base of a service module: a plug-in built into the program, named by its {@link A5Module} annotation. */
public abstract class ModuleBase extends PluginBase {

	protected final Manager apiManager = Manager.getInstance();

	private final PluginMetaInfo metaInfo;

	public ModuleBase() {
		A5Module module = getClass().getAnnotation(A5Module.class);
		if (module == null)
			throw new IllegalStateException(getClass().getName() + " has no @" + A5Module.class.getSimpleName());
		String[] version = AppGlobals.VERSION_COMPONENTS;
		metaInfo = PluginMetaInfo.fromModule(module, version[0] + (version.length > 1 ? "." + version[1] : ""),
				AppGlobals.BUILD_NUMBER);
	}

	@Override
	public PluginMetaInfo getMetaInfo() {
		return metaInfo;
	}
}
