/*
 * Static helpers for the backup agent: Java serialization of objects and backup sets to files,
 * building the XML descriptor that reports product, JVM, OS, selected user settings and enabled
 * plugins, mapping a backed-up file name to its restore target, checking whether the non-server
 * edition may run on the Windows product type, and resolving the service name. No state is shared
 * beyond the class logger; each method reads system properties, AppGlobals, Manager or user
 * settings when called.
 */
package com.jalvelio.agentservice.util;

import com.jalvelio.agentframework.core.AppGlobals;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.index.shared.Fdata;
import com.jalvelio.agentframework.os.win32.Util;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginUtil;
import com.jalvelio.agentframework.plugin.todeprecate.PluginFile;
import com.jalvelio.agentframework.restore.ExtractOptions;
import com.jalvelio.agentframework.restore.FileRestoreLocationSupport;
import com.jalvelio.agentframework.selection.old.DirInfo;
import com.jalvelio.agentframework.settings.Loader;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.util.Empty;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.file.CreateDirFailedException;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.setting.PropertyStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

public class BackupUtils {
	private static final Logger log = Logger.getLogger(BackupUtils.class);

	/**
	 * Overwrites file with one serialized object; obj must be serializable, otherwise writing
	 * fails with an IOException.
	 */
	public static void saveObject(Object obj, File file) throws IOException {
		if (obj == null || file == null) throw new NullPointerException();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {				
			out.writeObject(obj);
			out.flush();
		}
	}
	

	public static Object loadObject(File file) throws IOException, ClassNotFoundException {
		if (file == null) throw new NullPointerException();
		try (FileInputStream fin = new FileInputStream(file)) {
			ObjectInputStream objin = new ObjectInputStream(new BufferedInputStream(fin));
			return objin.readObject();
		}
	}
		
	public static void saveBackupSet(File fname, Object root) throws IOException {
		Loader.saveBackupSet(fname, root);
	}

	/**
	 * Expects a file holding a single serialized DirInfo; any other type fails with
	 * ClassCastException, and the finally block closes the stream either way.
	 */
	public static DirInfo loadOldBackupSet(File fname) throws Exception {
		log.debug("LOADING OLD BACKUPSET "+fname.getAbsolutePath());
		FileInputStream fin=new FileInputStream(fname);
		try {
			ObjectInputStream is=new ObjectInputStream(new BufferedInputStream(fin));
			return (DirInfo)is.readObject();
		} finally {
			fin.close();
		}
	}

	/**
	 * Get the Java version to report.
	 * @return the java version parsed from the JVM folder name, or the java.version system property
	 */
	public static String getJvmVersionToReport() {
		File f = new File(System.getProperty("java.home"));
		String jvmFolderName = f.getName();
		// A folder name made of a yyyy-mm-dd date, then non-digits such as -jdk-, then 17.0.2
		// matches with group 3 being 17.0.2; any other name falls back to java.version.
		Pattern p = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2})([^0-9]+)([0-9]+.*)$"); 
		Matcher m = p.matcher(jvmFolderName);
		if (m.matches()) {
			return m.group(3);
		} else {
			// folder name does not carry the version
			return System.getProperty("java.version");
		}
	}
	
	/**
	 * Builds the XML by string concatenation: an app element, a vminfo element, a settings block
	 * and one element per qualifying plugin. A null title throws ArgumentNullException, while null
	 * plugins count as an empty list.
	 */
	public static String getApplicationDescriptor(Iterable<Plugin> currentPlugins, String appTitle) {
		if (appTitle==null)
			throw new ArgumentNullException("appTitle");
		if (currentPlugins == null) {
			currentPlugins = Empty.getList();
		} 
		String type;
		if (Manager.isServerEdition()) {
			type = "SE";
		} else {
			type = "DL";
		}
		String vendor = System.getProperty("java.vm.vendor");
		// When the vendor starts with a double quote, the first and last characters are both
		// dropped.
		if (vendor.charAt(0) == '"') {
			vendor = vendor.substring(1, vendor.length() - 1);
		}
		String sp = AppGlobals.getProperty("app.servicepack");
		// A missing service pack property gives an empty attribute rather than the text null.
		if (sp == null)
			sp = ""; 
		String osName = StringEscapeUtils.escapeXml(OperatingSystem.getLocalOperatingSystemName());
		String osVersion = System.getProperty("os.version");
		String javaVersion = getJvmVersionToReport();
		String appDescriptor = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n" + 
		"<app version=\"" + AppGlobals.APPVERSION + "\"" + 
			" producttype=\"" + type + "\"" + 
			" title=\"" + StringEscapeUtils.escapeXml(appTitle) + "\"" +
			" brand=\"" + StringEscapeUtils.escapeXml(Shortcuts.$S("BRAND")) + "\""+
			" servicepack=\"" + sp + "\"" + 
			" build=\"" + AppGlobals.BUILD_NUMBER + "\">\n" + 
			"\t<vminfo provider=\"" + vendor +  "\"" +
			" os=\"" + osName + "\"" + 
			" osversion=\"" + osVersion + "\"" + 
			" osarch=\"" + System.getProperty("os.arch")+ "\" version=\"" + javaVersion +
			"\"/>\n";
	
		UserSetting[] settingsToAdd = { UserSetting.CONNECTION_TIMEOUT,
				                        UserSetting.BACKUP_MINIMIZE_DISKUSAGE,
				                        UserSetting.BACKUP_ENABLE_BACKUPAPI
		};
		UserSettings userSettings = BackupCoreFactory.getUserSettingsManager().getUserSettings();
		// Failures while reading settings are logged under the SPComms logger and the descriptor
		// is still finished with plugins and the closing tag.
		try {
			appDescriptor += "\t<settings>\n";
			for (UserSetting setting : settingsToAdd) {
				String settingElFormat = "\t\t<setting name=\"%s\" value=\"%s\" />\n";
				appDescriptor += String.format(settingElFormat, setting.getKey(), setting.getString(userSettings));
			}
			appDescriptor += "\t</settings>\n";
		} catch (Exception e) {
			Logger logger = Logger.getLogger("SPComms");
			logger.error(e,e);
		}
		for (Plugin plugin : currentPlugins) {
			// A plugin is listed only when its hex UID parses below 255, e.g. 1F (31) qualifies
			// but FF (255) does not, and its enabled setting, keyed by the prefix plus the hex
			// UID, is true or unset. A UID that is not hex throws NumberFormatException.
			if (Integer.parseInt(plugin.getHexUID(), 16) < 255 && userSettings.getBoolean((UserSetting.PLUGINS_ENABLED_UID.getKey() + plugin.getHexUID()), true)) {
				appDescriptor += "\t<plugin name=\"" + plugin.getName() + "\"\n" + 
				"\t\tdescription=\"" + plugin.getDescription() + "\"\n" +
				"\t\tversion=\"" + plugin.getVersion() + "." + plugin.getMinorVersion() + "." + 
					plugin.getBuildNumber() + "\"\n" +
				"\t\tuid_32=\"" + plugin.getHexUID() + "\"/>\n";
			}
		}
		appDescriptor += "</app>";

		if (log.isDebugEnabled()) {
			log.debug("Application Descriptor XML:\n" + appDescriptor);
		}
		return appDescriptor;

	}

	/**
	 * Get restore-to file. Used in restore routine, gets a file object describing where
	 * to restore this file to.
	 */
	public static File getRestoreToFile(Fdata fd, ExtractOptions eoptions) throws CreateDirFailedException {
		return getRestoreToFile(fd.getAbsoluteFileName(), eoptions);
	}

	/**
	 * Plugin paths are first resolved through the owning plugin; the file then either returns to
	 * its stored path or is placed under eoptions.extractpath, and its parent directories are
	 * created.
	 */
	public static File getRestoreToFile(String fileName, ExtractOptions eoptions) throws CreateDirFailedException {
		String filename = fileName;
		boolean original = eoptions.original;
		File outfile;
		if (PluginUtil.isPluginPath(fileName)) {
			String[] splits = PluginUtil.splitPluginPath(filename);
			String pluginId = splits[0];
			FileRestoreLocationSupport pluginRestoreSupport = PluginUtil.queryPluginInterface(pluginId, FileRestoreLocationSupport.class);
			PluginFile pfile;
			pfile = pluginRestoreSupport.getRestoreFile(splits[1], filename);
			filename = pfile.getPath();
			if (!pluginRestoreSupport.allowAdaptExtractPath()) {
				// the plugin does not allow the extract path to be adapted,
				// so the file is restored to its original location
				original = true;
			}
		}
		if (!original) {
			if (OperatingSystem.isWindows() || OperatingSystem.isNetware()) {
				// The drive letter becomes a plain directory name, so C:\data\a.txt turns into
				// C_\data\a.txt.
				filename = filename.replace(':', '_');
			}
			File outdir;
			outfile = new File(filename);
			if (eoptions.recurse) {
				// With recurse the parent path is kept below the extract path, e.g.
				// extractpath\C_\data\a.txt; otherwise every file lands directly in the extract
				// path.
				outdir = new File(eoptions.extractpath, outfile.getParent());
			} else {
				outdir = new File(eoptions.extractpath);
			}
			File target = new File(outdir, outfile.getName());
			Path basePath = new File(eoptions.extractpath).getAbsoluteFile().toPath().normalize();
			// Both paths are made absolute and normalized so that .. segments cannot move the
			// target outside the extract path; such names throw before any directory is created.
			if (!target.getAbsoluteFile().toPath().normalize().startsWith(basePath)) {
				throw new IllegalArgumentException("Restore path is outside the extract path: " + fileName);
			}
			// mkdirs returns false when the directory already exists, so only a directory still
			// missing counts as failure.
			if (!outdir.mkdirs()) {
				if (!outdir.exists())
					throw new CreateDirFailedException(outdir.getAbsolutePath(), outdir);
			}
			outfile = target;
		} else {
			outfile = new File(filename);
			outfile.getParentFile().mkdirs(); // assume this works
		}
		return outfile;
	}

	/**
	 * Returns false only for the non-server edition on Windows with a known product type other
	 * than 1; a failed lookup or -1 allows running.
	 */
	public static boolean assertWorkstationOsForDL() {
		// check to disallow running 
		// Dataloader on serverOS if not licensed for it
		if (!OperatingSystem.isWindows()) {
			return true;
		} else if (Manager.isServerEdition()) {
			return true;
		} 
		int productType;
		try {
			productType = Util.GetProductType();
		} catch (Exception e) {
			log.error(e);
			return true;
		}
		if (productType==-1)
			return true;
		if (productType != 1) //1==workstation
			return false;				
		return true;
	}
	
	public static String getServiceName() {
		// The edition-specific name is the default; a service.name entry in the service property
		// store overrides it, and an IOException reading the store falls back to the default.
		String serviceName = Manager.isServerEdition() ? "A5Backup Service" : "A5BackupDL";
		
		try {
			PropertyStore propertyStore = PropertyStore.getServicePropertyStore();
			Properties properties = propertyStore.getProperties();
			return properties.getProperty("service.name", serviceName);
		} catch (IOException e) {
			log.error("Could not determine service name", e);
		}
		return serviceName;
	}
	
}
