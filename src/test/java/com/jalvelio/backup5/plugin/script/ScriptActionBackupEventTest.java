/*
 * Checks end to end that a backup-start event reaches the script plug-in and runs its script. The
 * test first builds an install directory in the temporary folder holding a shell script, a
 * settings file that configures one script, and a plug-in jar. It then loads the plug-ins through
 * the service's loader and builds a backup coordinator on a real backup log. Finally it fires the
 * event and checks two results: the file the script wrote, and the plug-in's lines in the log
 * file.
 */
package com.jalvelio.backup5.plugin.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.core.RunContext;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.logging.AbstractFileLogger;
import com.jalvelio.agentframework.logging.UserLogImpl;
import com.jalvelio.agentframework.plugin.PluginLoader;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.backup.BackupCoordinator;
import com.jalvelio.agentservice.backup.BackupProcessStateImpl;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.backup5.plugin.PluginServiceTest;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The script plug-in, loaded from the plug-in folder as the service loads it, runs its action (a shell script) on the
 * backup-start event as the backup coordinator fires it, its lines in the backup log.
 */
public class ScriptActionBackupEventTest {

	@Rule
	public TemporaryFolder installDir = new TemporaryFolder();

	@Test
	public void actionRunsOnTheBackupStartEvent() throws Exception {
		File dir = installDir.getRoot();
		File script = new File(dir, "stamp.sh");
		File stamp = new File(dir, "stamp.txt");
		// The script writes its first argument into stamp.txt. With params "stamp.sh started" it
		// writes "started" plus echo's newline, which is why the check below trims.
		java.nio.file.Files.write(script.toPath(), ("echo \"$1\" > " + stamp + "\n").getBytes(StandardCharsets.UTF_8));
		// The settings file and the plugins folder below are both placed under this directory.
		System.setProperty(Files.INSTALL_DIR_PROPERTY, dir.getAbsolutePath());
		try (Writer settings = new FileWriter(new File(dir, "a5backup.properties"))) {
			// In Java source "\\=" becomes "\=" in the file, so Properties keeps each '=' inside
			// the one value. The test expects eventID 1 to select the backup-start event fired
			// below.
			settings.write("service.port=0\nservice.rpc-server.localhost.port=0\nscriptplugin.numscripts=1\n"
					+ "scriptplugin.script.1=name\\=stamp,binary\\=/bin/sh,params\\=" + script + " started,workDir\\=" + dir
					+ ",eventID\\=1,waitFor\\=true,abortNotZero\\=false,enabled\\=true\n");
		}
		BackupCoreFactory.setContext(RunContext.getInstance(RunContextI.Type.SERVICE));
		PluginServiceTest.pluginJar(new File(dir, "plugins"), "20", "Script", ScriptPlugin.class.getName());
		PluginLoader loader = new PluginLoader(Manager.getInstance());
		loader.loadPlugins();
		// Only one plug-in jar is written, so the script plug-in must be the first one in the
		// list.
		assertEquals(ScriptPlugin.class.getName(), loader.getPluginList().get(0).getClass().getName());

		UserSettings userSettings = BackupCoreFactory.getUserSettings();
		BackupSetI backupSet = BackupSetManagerFactory.getInstance().getDefaultBackupSet();
		Date start = new Date();
		UserLogImpl backupLog = new UserLogImpl(AppLocale.getCurrent().getMainRes(),
				AppLocale.getCurrent().getLogRes(), userSettings, start, ".log");
		// The overridden print methods drop their messages. The assertions rely only on what lands
		// in backupLog's file.
		BackupCoordinator coordinator = new BackupCoordinator(new AbstractFileLogger(backupLog) {
			@Override
			public void prlog(String message) {
			}

			@Override
			public void prlogErr(String message) {
			}

			@Override
			public void prlogWarn(String message) {
			}
		}, backupSet, new BackupProcessStateImpl(), BackupCoreFactory.getBackupEventDispatcher(), null, null, null, null,
				null, null, null, userSettings, new Properties());
		// The settings set waitFor=true, and the stamp file is read right after this call returns.
		coordinator.onProgressEvent(BackupEvent.BACKUP_START);
		// Closed before the log file is read back.
		backupLog.close();

		assertEquals("started", new String(java.nio.file.Files.readAllBytes(stamp.toPath()), StandardCharsets.UTF_8).trim());
		// The file is found from the same user settings, start date and ".log" suffix that were
		// given to UserLogImpl, so both name one file.
		String log = new String(java.nio.file.Files.readAllBytes(
				UserLogImpl.getLogFile(UserLogImpl.getLogDir(userSettings, null), start, ".log").toPath()), StandardCharsets.UTF_8);
		// The whole log is the failure message, so a failed check shows what the plug-in did
		// write.
		assertTrue(log, log.contains("[Script Plugin] Running script stamp"));
		assertTrue(log, log.contains("Script completed with exitcode: 0"));
	}
}
