package com.jalvelio.agentframework.plugin;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.MetaData;
import com.jalvelio.agentframework.plugin.todeprecate.AbstractTreePlugin;
import com.jalvelio.agentframework.plugin.todeprecate.IndexingPlugin;
import com.jalvelio.agentframework.plugin.todeprecate.PluginFile;
import com.jalvelio.agentframework.restore.RestoreOptionsPage;
import com.jalvelio.agentframework.restore.RestoreTargetVfs;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * Plug-in paths and look-ups. A plug-in path names an entry a plug-in put in the index:
 * "PLUGIN:\&lt;hex UID&gt;\&lt;the plug-in's own path&gt;", e.g. "PLUGIN:\29\zzz:\z\backup.xml".
 */
public final class PluginUtil {

	private static final String PREFIX = "PLUGIN:\\";

	private PluginUtil() {
	}

	public static boolean isPluginPath(String path) {
		return path != null && path.startsWith(PREFIX);
	}

	public static String makePluginPath(String path, Plugin plugin) {
		return PREFIX + plugin.getHexUID() + "\\" + path;
	}

	/** @return the plug-in's UID and its own path */
	public static String[] splitPluginPath(String path) {
		if (!isPluginPath(path))
			throw new IllegalArgumentException("Not a plug-in path: " + path);
		int end = path.indexOf('\\', PREFIX.length());
		if (end < 0)
			return new String[] { path.substring(PREFIX.length()), "" };
		return new String[] { path.substring(PREFIX.length(), end), path.substring(end + 1) };
	}

	/** @return the plug-in UID of a plug-in path, else null */
	public static String extractPluginID(String name) {
		return isPluginPath(name) ? splitPluginPath(name)[0] : null;
	}

	/** @return a plug-in node's name that is not a plug-in path (it is the plug-in's name), else null */
	public static String extractPluginName(String name) {
		return isPluginPath(name) ? null : name;
	}

	/** @return the plug-in itself or what it registered for the interface; null for no plug-in */
	public static <T> T queryPluginInterface(Plugin plugin, Class<T> type) {
		return plugin != null ? plugin.queryInterface(type) : null;
	}

	/** The interface of the loaded plug-in with the given UID, or null. */
	public static <T> T queryPluginInterface(String pluginId, Class<T> type) {
		return queryPluginInterface(Manager.getInstance().getPluginByUID(pluginId), type);
	}

	/** @return the plug-in's file system for restoring the entry of a plug-in path, or null */
	public static RestoreTargetVfs queryPluginVirtualFileSystem(String path) {
		return isPluginPath(path) ? queryPluginInterface(splitPluginPath(path)[0], RestoreTargetVfs.class) : null;
	}

	/** @return the file that the owning plug-in gives for a plug-in path */
	public static File getPluginFile(RunContextI context, String path, MetaData meta, ExtraData extra)
			throws MissingPluginException {
		String[] split = splitPluginPath(path);
		IndexingPlugin plugin = queryPluginInterface(context.getPluginById(split[0]), IndexingPlugin.class);
		if (plugin == null)
			throw new MissingPluginException("No plug-in " + split[0] + " loaded for " + path);
		PluginFile file = plugin.getFile(split[1], path);
		if (file == null)
			throw new MissingPluginException("Plug-in " + split[0] + " gives no file for " + path);
		return file;
	}

	/** @return whether the owning plug-in tells to ignore a size change of the entry when indexes are compared */
	public static boolean ignoreSizeDuringIdxDiff(RunContextI context, String path) {
		String[] split = splitPluginPath(path);
		IndexingPlugin plugin = queryPluginInterface(context.getPluginById(split[0]), IndexingPlugin.class);
		return plugin != null && plugin.ignoreSizeDuringIdxDiff(split[1], path);
	}

	public static Iterable<RestoreOptionsPage> getRestoreOptionsPages(Plugin plugin) {
		RestoreOptionsPage page = plugin instanceof AbstractTreePlugin
				? ((AbstractTreePlugin<?>) plugin).getRestoreOptionsPage() : null;
		return page != null ? Collections.singletonList(page) : Collections.<RestoreOptionsPage>emptyList();
	}

	public static void logPluginInfo(Logger log, Iterable<? extends Plugin> plugins) {
		int count = 0;
		for (Plugin plugin : plugins) {
			log.info("Plug-in loaded: " + plugin);
			count++;
		}
		log.info(count + " plug-in(s) loaded");
	}

	private static File settingsFile(PluginMetaInfo info) {
		return new File(Files.getFile(AppFile.PLUGIN_DIR), "plugin-" + info.getHexUid() + "-settings.xml");
	}

	/** @return the plug-in's settings saved last, or null */
	public static <T> T loadSettings(PluginMetaInfo info, Class<T> settingsClass) throws IOException {
		File file = settingsFile(info);
		if (!file.isFile())
			return null;
		try (XMLDecoder in = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)))) {
			return settingsClass.cast(in.readObject());
		} catch (RuntimeException x) {
			throw new IOException("Unreadable settings " + file + ": " + x.getMessage(), x);
		}
	}

	/** Saves a plug-in's settings (a Java bean). */
	public static void saveSettings(PluginMetaInfo info, Object settings) throws IOException {
		try (XMLEncoder out = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(settingsFile(info))))) {
			out.writeObject(settings);
		}
	}
}
