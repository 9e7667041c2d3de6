package com.jalvelio.agentframework.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** What plug-ins and service modules share: their meta info and the interfaces they support through other objects. */
abstract class PluginBase implements Plugin {

	private final Map<Class<?>, Object> interfaces = new ConcurrentHashMap<Class<?>, Object>();

	/** Registers an object that implements an interface on behalf of the plug-in. */
	protected <T> void addInterfaceSupport(Class<T> type, T impl) {
		interfaces.put(type, impl);
	}

	@Override
	public <T> T queryInterface(Class<T> type) {
		if (type.isInstance(this))
			return type.cast(this);
		return type.cast(interfaces.get(type));
	}

	@Override
	public String getHexUID() {
		return getMetaInfo().getHexUid();
	}

	@Override
	public String getName() {
		return getMetaInfo().getName();
	}

	@Override
	public String getDescription() {
		return getMetaInfo().getDescription();
	}

	@Override
	public int getVersion() {
		return getMetaInfo().getMajorVersion();
	}

	@Override
	public int getMinorVersion() {
		return getMetaInfo().getMinorVersion();
	}

	@Override
	public int getBuildNumber() {
		return getMetaInfo().getBuildNumber();
	}

	@Override
	public Map<String, String> dependencyMap() {
		return getMetaInfo().getDependencies();
	}

	@Override
	public boolean isHidden() {
		return getMetaInfo().isHidden();
	}

	@Override
	public String toString() {
		return getName() + " (" + getHexUID() + ") " + getMetaInfo();
	}
}
