/*
 * Builds a plug-in jar in a temporary install directory and checks whether PluginLoader loads it
 * or refuses it. setInstallDir points the install-dir system property at the temporary folder
 * before each test. writePluginJar then writes plugins/test.jar, whose manifest names TestPlugin
 * and whose only entry is that class. Each test builds a loader on Manager.getInstance(), calls
 * loadPlugins, and reads the plug-in list. restoreInstallDir puts the former property value back
 * afterwards.
 */
package com.jalvelio.agentframework.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.rez.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginLoaderTest {

	/** The plug-in packed into the test jars. */
	public static class TestPlugin extends AbstractPlugin {
		public TestPlugin(Manifest manifest) {
			// "7f" is also the id that the first test writes into the manifest, and it is the
			// value that test expects from getHexUID.
			super(manifest, "7f");
		}

		@Override
		public void init() {
		}

		@Override
		public void stop() {
		}
	}

	@Rule
	public TemporaryFolder installDir = new TemporaryFolder();

	/**
	 * Holds what System.setProperty returned, which is null when the property was not set before,
	 * so that restoreInstallDir can tell clearing apart from restoring.
	 */
	private String formerInstallDir;

	@Before
	public void setInstallDir() {
		formerInstallDir = System.setProperty(Files.INSTALL_DIR_PROPERTY, installDir.getRoot().getPath());
	}

	@After
	public void restoreInstallDir() {
		if (formerInstallDir == null)
			System.clearProperty(Files.INSTALL_DIR_PROPERTY);
		else
			System.setProperty(Files.INSTALL_DIR_PROPERTY, formerInstallDir);
	}

	private void writePluginJar(String id) throws Exception {
		Manifest manifest = new Manifest();
		Attributes a = manifest.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue(PluginLoader.PLUGIN_CLASS, TestPlugin.class.getName());
		a.putValue(PluginMetaInfo.NAME, "Test Plug-in");
		// With a null id the PLUGIN_ID attribute is left out, which is the case
		// refusesAJarWithoutPluginId tests.
		if (id != null)
			a.putValue(PluginMetaInfo.PLUGIN_ID, id);
		File dir = new File(installDir.getRoot(), "plugins");
		dir.mkdirs();
		// Resource path of the class, e.g.
		// com.jalvelio.agentframework.plugin.PluginLoaderTest$TestPlugin becomes
		// com/jalvelio/agentframework/plugin/PluginLoaderTest$TestPlugin.class.
		String entry = TestPlugin.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "test.jar")), manifest);
				InputStream in = TestPlugin.class.getClassLoader().getResourceAsStream(entry)) {
			jar.putNextEntry(new JarEntry(entry));
			// Copies the class bytes, read through the test's own class loader, into the jar
			// entry; try-with-resources closes both streams.
			in.transferTo(jar);
		}
	}

	@Test
	public void loadsThePluginOfAJarFromItsJar() throws Exception {
		writePluginJar("7f");
		PluginLoader loader = new PluginLoader(Manager.getInstance());
		loader.loadPlugins();
		List<Plugin> plugins = loader.getPluginList();
		assertEquals(1, plugins.size());
		assertEquals("7f", plugins.get(0).getHexUID());
		assertEquals("Test Plug-in", plugins.get(0).getName());
		// A Class object different from the test's own shows that the plug-in class was defined
		// again from the jar by another class loader.
		assertNotSame(TestPlugin.class, plugins.get(0).getClass());
	}

	@Test
	public void refusesAJarWithoutPluginId() throws Exception {
		writePluginJar(null);
		PluginLoader loader = new PluginLoader(Manager.getInstance());
		loader.loadPlugins();
		assertTrue(loader.getPluginList().isEmpty());
	}
}
