package com.jalvelio.agentservice.icli;

import com.jalvelio.agentservice.ServiceProcess;

import java.io.File;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * One service started for a test class, in a temporary install directory; ICLI commands sent to it as a user types
 * them.
 */
public abstract class IcliServiceTest {

	/**
	 * One folder and one service serve all tests of a subclass, so its tests share the service's
	 * settings and sets.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	protected static ServiceProcess agent;

	@BeforeClass
	public static void startService() throws Exception {
		agent = new ServiceProcess(folder.newFolder("install"));
		agent.start();
	}

	@AfterClass
	public static void killService() {
		agent.kill();
	}

	/** The ICLI's answer to the command. */
	protected static String icli(String command) throws IOException {
		// Commands starting with ":" get 20000 instead of 1500.
		return agent.icli(command, command.startsWith(":") ? 20000 : 1500);
	}

	protected static File file(String name) {
		return new File(agent.getInstallDir(), name);
	}
}
