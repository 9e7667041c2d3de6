package com.jalvelio.agentframework.plugin;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * Loads the plug-ins of the plug-in folder: each jar whose manifest carries {@value PluginMetaInfo#PLUGIN_ID} and
 * names its plug-in class in {@value #PLUGIN_CLASS} (in the console and command line {@value #CONSOLE_CLASS} takes
 * its place where given). The class is constructed with a {@link PluginLoadContext} or with the {@link Manifest},
 * then initialised.
 */
public class PluginLoader {

	public static final String PLUGIN_CLASS = "Plugin-Class";

	public static final String CONSOLE_CLASS = "Plugin-Console-Class";

	private static final Logger log = Logger.getLogger(PluginLoader.class);

	private final Manager manager;

	private final List<Plugin> plugins = new ArrayList<Plugin>();

	public PluginLoader(Manager manager) {
		this.manager = manager;
	}

	/** Loads and initialises the plug-ins of the plug-in folder; a jar that fails is logged and left out. */
	public void loadPlugins() {
		File dir = Files.getFile(AppFile.PLUGIN_DIR);
		File[] jars = dir.listFiles((folder, name) -> name.toLowerCase().endsWith(".jar"));
		if (jars == null) {
			log.info("No plug-in folder " + dir);
			return;
		}
		Arrays.sort(jars);
		for (File jar : jars) {
			try {
				addPlugin(load(jar));
			} catch (PluginException | IOException | ReflectiveOperationException | RuntimeException | LinkageError x) {
				log.error("Plug-in " + jar.getName() + " not loaded: " + x.getMessage(), x);
			}
		}
	}

	private Plugin load(File jar) throws PluginException, IOException, ReflectiveOperationException {
		Manifest manifest;
		try (JarFile jarFile = new JarFile(jar)) {
			manifest = jarFile.getManifest();
		}
		Attributes attributes = manifest != null ? manifest.getMainAttributes() : new Attributes();
		String id = attributes.getValue(PluginMetaInfo.PLUGIN_ID);
		if (id == null)
			throw new PluginException(null, "no " + PluginMetaInfo.PLUGIN_ID + " in the manifest");
		String className = attributes.getValue(PLUGIN_CLASS);
		if (attributes.getValue(CONSOLE_CLASS) != null && manager.getContext().isForeground())
			className = attributes.getValue(CONSOLE_CLASS);
		if (className == null)
			throw new PluginException(null, "no " + PLUGIN_CLASS + " in the manifest");
		ClassLoader loader = new JarFirstClassLoader(jar.toURI().toURL(), PluginLoader.class.getClassLoader());
		Plugin plugin = construct(Class.forName(className.trim(), true, loader).asSubclass(Plugin.class), manifest);
		if (!plugin.getHexUID().equalsIgnoreCase(id.trim()))
			throw new PluginException(plugin, "UID " + plugin.getHexUID() + " differs from the manifest's " + id);
		return plugin;
	}

	private Plugin construct(Class<? extends Plugin> type, Manifest manifest) throws ReflectiveOperationException {
		try {
			try {
				Constructor<? extends Plugin> withContext = type.getConstructor(PluginLoadContext.class);
				return withContext.newInstance(new PluginLoadContext(manifest, manager));
			} catch (NoSuchMethodException x) {
				return type.getConstructor(Manifest.class).newInstance(manifest);
			}
		} catch (InvocationTargetException x) {
			if (x.getCause() instanceof RuntimeException)
				throw (RuntimeException) x.getCause();
			throw x;
		}
	}

	/** Initialises a plug-in and adds it to the loaded ones; one whose initialisation fails is logged and left out. */
	public void addPlugin(Plugin plugin) {
		try {
			plugin.init();
			plugins.add(plugin);
		} catch (PluginException | RuntimeException x) {
			log.error("Plug-in " + plugin.getName() + " failed to initialise: " + x.getMessage(), x);
		}
	}

	public List<Plugin> getPluginList() {
		return new ArrayList<Plugin>(plugins);
	}

	public Iterator<Plugin> getLoadedPlugins() {
		return getPluginList().iterator();
	}

	/**
	 * Loads the classes a plug-in jar holds from the jar, all others from the program, so that a plug-in's classes
	 * know their jar even where the program's class path holds them as well.
	 */
	private static final class JarFirstClassLoader extends URLClassLoader {

		static {
			registerAsParallelCapable();
		}

		JarFirstClassLoader(URL jar, ClassLoader parent) {
			super(new URL[] { jar }, parent);
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(name)) {
				Class<?> result = findLoadedClass(name);
				if (result == null && findResource(name.replace('.', '/') + ".class") != null)
					result = findClass(name);
				if (result == null)
					return super.loadClass(name, resolve);
				if (resolve)
					resolveClass(result);
				return result;
			}
		}
	}
}
