/*
 * Checks that the service's root Spring context, and the backup context built beneath it, both
 * refresh. It points the install directory property at a temporary folder holding a settings file,
 * sets the service run context and loads the root XML context. It then registers named objects in
 * a GenericApplicationContext whose parent is the root, and builds the backup XML context on it. A
 * name the backup context does not define is looked up first among those singletons, then in the
 * root.
 */
package com.jalvelio.agentservice;

import static org.junit.Assert.assertTrue;

import com.jalvelio.agentframework.core.RunContext;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.NullLogger;
import com.jalvelio.agentframework.os.dialup.DialupManager;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.backup.BackupCoordinator;
import com.jalvelio.agentservice.backup.BackupEventDispatcherImpl;
import com.jalvelio.agentservice.backup.BackupProcessStateImpl;
import com.jalvelio.agentservice.backup.BackupProcessorThread;
import com.jalvelio.agentservice.backup.BackupRunnerMessenger;
import com.jalvelio.agentservice.backup.BackupTargetImpl;
import com.jalvelio.agentservice.backup.BackupProcessPreBackupCheck;
import com.jalvelio.agentservice.backup.ManualBackupType;
import com.jalvelio.agentservice.backup.indexing.DefaultSelectionIndexer;
import com.jalvelio.agentservice.backup.payloadcreation.NoOpResourceExtraDataProvider;
import com.jalvelio.agentservice.cache.CacheFactory;
import com.jalvelio.agentservice.collector.BackupSetManagerFactory;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.throttling.Throttling;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.stream.DelegatingProgress;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class SpringContextsTest {

	@Rule
	public TemporaryFolder installDir = new TemporaryFolder();

	@Test
	public void serviceAndBackupContextsRefresh() throws Exception {
		// The system property applies to the whole JVM and stays set after this test ends.
		System.setProperty(Files.INSTALL_DIR_PROPERTY, installDir.getRoot().getAbsolutePath());
		try (Writer settings = new FileWriter(new File(installDir.getRoot(), "a5backup.properties"))) {
			settings.write("service.port=0\nservice.rpc-server.localhost.port=0\n"); // any free ports
		}
		// Set before the root context loads and before the factory's getters below are called;
		// getContext later hands this same object to the runContext bean.
		BackupCoreFactory.setContext(RunContext.getInstance(RunContextI.Type.SERVICE));

		try (ClassPathXmlApplicationContext root = new ClassPathXmlApplicationContext(
				"com/jalvelio/agentservice/applicationContext.xml")) {
			// The root context has refreshed by now; this checks that its backup service bean has
			// the expected class.
			assertTrue(root.getBean("backupService") instanceof ServiceImpl);

			// the backup's own objects, as BackupTask registers them
			UserSettings userSettings = BackupCoreFactory.getUserSettings();
			BackupSetI backupSet = BackupSetManagerFactory.getInstance().getDefaultBackupSet();
			MessageBundle messages = new MessageBundle("log", new Properties());
			Throttling throttling = new Throttling(0, false, false, 4);
			// The array alternates bean name and object, so its length must stay even; the loop
			// below reads pairs at i and i + 1. One MessageBundle serves as both the log and the
			// resource bundle, and the pre-backup check is a lambda that always returns true.
			Object[] singletons = {
				"logger", new NullLogger(), "logMessageBundle", messages, "resMessageBundle", messages,
				"userSettings", userSettings, "accountSettings", new Properties(),
				"backupType", new ManualBackupType(userSettings), "backupTarget", new BackupTargetImpl(userSettings),
				"backupSet", backupSet,
				"selectionIndexer", new DefaultSelectionIndexer(backupSet, new NoOpResourceExtraDataProvider()),
				"dialupManager", DialupManager.getInstance(), "spCommsProtocolFactory", BackupCoreFactory.getClientFactory(),
				"backupEventDispatcher", new BackupEventDispatcherImpl(),
				"userSettingsManager", BackupCoreFactory.getUserSettingsManager(),
				"fileCache", CacheFactory.getInstanceWithThrottling(throttling), "runContext", BackupCoreFactory.getContext(),
				"backupProcessState", new BackupProcessStateImpl(),
				"preBackupCheck", (BackupProcessPreBackupCheck) () -> true, "throttling", throttling,
				"totalProgress", new DelegatingProgress(), "currentProgress", new DelegatingProgress(),
				"backupRunnerMessenger", new BackupRunnerMessenger(userSettings,
						new RunnerMessenger(messages, BackupCoreFactory.getUserSettingsManager())),
				"operatingSystem", OperatingSystem.local() };
			// The closing order is backup, then this parent, then root, the reverse of their
			// creation.
			try (GenericApplicationContext parent = new GenericApplicationContext(root)) {
				for (int i = 0; i < singletons.length; i += 2)
					parent.getBeanFactory().registerSingleton((String) singletons[i], singletons[i + 1]);
				// Refreshed after every singleton is registered and before the backup context is
				// built on it, because an inactive GenericApplicationContext refuses bean lookups.
				parent.refresh();
				try (ClassPathXmlApplicationContext backup = new ClassPathXmlApplicationContext(
						new String[] {"com/jalvelio/agentservice/backup/BackupContext.xml"}, parent)) {
					// Both beans come from the backup XML, built with the registered singletons
					// and the root beans in reach.
					assertTrue(backup.getBean("backupProcessorThread") instanceof BackupProcessorThread);
					assertTrue(backup.getBean("backupProcessor") instanceof BackupCoordinator);
				}
			}
		}
	}
}
