/*
 * Holds a plug-in's UID, names, version, build, hidden flag and dependencies, fixed once built.
 * fromManifest reads them from a jar manifest and fromModule from an A5Module annotation. Both
 * factories go through one private constructor, which fills in defaults: the short name falls back
 * to the name, the description to empty, and a missing or unparsable version or build number to 0.
 * The dependency map is exposed read-only.
 */
package com.jalvelio.agentframework.plugin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * What a plug-in tells about itself: UID, names, version and dependencies. A jar plug-in takes them from the main
 * attributes of its manifest, a service module from its {@link A5Module}.
 */
public final class PluginMetaInfo {

	public static final String PLUGIN_ID = "Backup5-Plugin-ID";
	public static final String NAME = "Plugin-Name";
	public static final String SHORT_NAME = "Plugin-Short-Name";
	public static final String DESCRIPTION = "Plugin-Description";
	/** "major.minor" */
	public static final String VERSION = "Plugin-Version";
	public static final String BUILD = "Plugin-Build";
	public static final String BUILD_DATE = "Plugin-Build-Date";
	public static final String HIDDEN = "Plugin-Hidden";
	/** Comma-separated "component=version" pairs, e.g. "framework.version=5.2" */
	public static final String DEPENDS = "Plugin-Depends";

	private final String hexUid;
	private final String name;
	private final String shortName;
	private final String description;
	private final int majorVersion;
	private final int minorVersion;
	private final int buildNumber;
	private final boolean hidden;
	private final Map<String, String> dependencies;

	private PluginMetaInfo(String hexUid, String name, String shortName, String description, String version,
			String build, boolean hidden, Map<String, String> dependencies) {
		this.hexUid = hexUid;
		this.name = name;
		// A null short name falls back to the full name, so the log prefix in PluginLogger always
		// has a name to show.
		this.shortName = shortName != null ? shortName : name;
		this.description = description != null ? description : "";
		// A null version becomes "", which splits to one empty part and parses to 0. "5.2" gives 5
		// and 2, "5" gives minor 0, and in "5.2.7" the third part is ignored.
		String[] parts = (version != null ? version : "").split("\\.");
		this.majorVersion = toInt(parts[0]);
		this.minorVersion = parts.length > 1 ? toInt(parts[1]) : 0;
		this.buildNumber = toInt(build);
		this.hidden = hidden;
		this.dependencies = Collections.unmodifiableMap(dependencies);
	}

	/** The meta info of a jar plug-in; the manifest may be absent (a plug-in built into the program). */
	public static PluginMetaInfo fromManifest(Manifest manifest, String hexUid, Class<?> pluginClass) {
		Attributes a = manifest != null ? manifest.getMainAttributes() : new Attributes();
		Map<String, String> depends = new LinkedHashMap<String, String>();
		String dependsValue = a.getValue(DEPENDS);
		if (dependsValue != null) {
			// Only pairs with a key before '=' are kept. "a=1, b" keeps only a; a repeated key
			// keeps its last value.
			for (String pair : dependsValue.split(",")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					depends.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		}
		// Without a Plugin-Name the class's simple name stands in.
		String name = a.getValue(NAME) != null ? a.getValue(NAME) : pluginClass.getSimpleName();
		// parseBoolean yields true only for "true" in any case, so a missing or other value leaves
		// the plug-in visible.
		return new PluginMetaInfo(hexUid, name, a.getValue(SHORT_NAME), a.getValue(DESCRIPTION), a.getValue(VERSION),
				a.getValue(BUILD), Boolean.parseBoolean(a.getValue(HIDDEN)), depends);
	}

	/** The meta info of a service module: hidden, versioned as the program. */
	public static PluginMetaInfo fromModule(A5Module module, String version, String build) {
		// The UID is rendered in hex, so uid 41 gives "29". The short name also serves as the
		// name, and modules are always hidden with no dependencies.
		return new PluginMetaInfo(Integer.toHexString(module.uid()), module.shortName(), module.shortName(),
				module.description(), version, build, true, new LinkedHashMap<String, String>());
	}

	private static int toInt(String s) {
		try {
			// Surrounding spaces are trimmed; null and non-numeric text, "" included, give 0.
			return s != null ? Integer.parseInt(s.trim()) : 0;
		} catch (NumberFormatException x) {
			return 0;
		}
	}

	public String getHexUid() {
		return hexUid;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	public String getDescription() {
		return description;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public int getBuildNumber() {
		return buildNumber;
	}

	public boolean isHidden() {
		return hidden;
	}

	public Map<String, String> getDependencies() {
		return dependencies;
	}

	/** @return "major.minor.build" */
	public String getVersionString() {
		// Major 5, minor 2 and build 123 give "5.2.123"; toString and PluginBase.toString show
		// this.
		return majorVersion + "." + minorVersion + "." + buildNumber;
	}

	@Override
	public String toString() {
		return getVersionString();
	}
}
