package com.jalvelio.agentservice.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvelio.agentservice.ServiceProcess;

import java.io.File;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line as a user runs it against the service: exit codes and messages, status and backup, and the
 * account and remote management wizards answered on standard input.
 */
public class CliMainTest {

	/**
	 * One folder and one service serve every test of the class, so a test sees whatever earlier
	 * tests changed in the service.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static ServiceProcess agent;

	@BeforeClass
	public static void startService() throws Exception {
		agent = new ServiceProcess(folder.getRoot());
		agent.start();
		// the configure commands run in the install directory
		assertTrue(new File(folder.getRoot(), "lib").mkdir() && new File(folder.getRoot(), "lib/a5service.jar").createNewFile());
	}

	@AfterClass
	public static void killService() {
		agent.kill();
	}

	/** Runs CliMain with the arguments and standard input, checks its exit code and answers its output. */
	private static String cli(String input, int exitCode, String... args) throws Exception {
		String cli = CliMain.class.getName();
		// The whole input is written and the stream closed before waiting. A wizard reading
		// standard input then gets end of input after the last answer instead of blocking, and an
		// empty string gives end of input at once.
		Process process = agent.java(cli, args).start();
		try (OutputStream in = process.getOutputStream()) {
			in.write(input.getBytes(StandardCharsets.UTF_8));
		}
		assertTrue("the command line ends", process.waitFor(120, TimeUnit.SECONDS));
		String out = agent.output(cli);
		// The output is the assertion message, so a wrong exit code shows what the command
		// printed.
		assertEquals(out, exitCode, process.exitValue());
		return out;
	}

	/**
	 * Binding port 0 lets the system pick an unused port. The socket closes on return so that the
	 * remote management server can bind the port.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The HTTP status of an XML-RPC call to the remote management server on the port, with "user:password" or none. */
	public static int remoteCall(int port, String credentials) throws Exception {
		// Only a refused connection is retried, every 500 ms. The call fails once i reaches 60,
		// about 30 seconds, because the server may start listening after the command line has
		// ended.
		for (int i = 0;; i++) {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/xmlrpc").openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml");
			if (credentials != null)
				c.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			try (OutputStream out = c.getOutputStream()) {
				out.write("<methodCall><methodName>service.test</methodName><params><param><value>remote</value></param></params></methodCall>"
						.getBytes(StandardCharsets.UTF_8));
				// getResponseCode gives 401 as a value rather than throwing, so refused
				// credentials are a result here and not an error.
				return c.getResponseCode();
			} catch (ConnectException notYetListening) {
				assertTrue("the remote management server listens", i < 60);
				Thread.sleep(500);
			}
		}
	}

	@Test
	public void usageAndBadOptions() throws Exception {
		// No command exits with 2. An unknown command, an unknown option or a bad option value
		// exits with 3.
		assertTrue(cli("", 2).contains("Usage: cli {restore|dates|status|backup|cancel|configure|update}"));
		assertTrue(cli("", 3, "foo").contains("Unknown command: foo"));
		assertTrue(cli("", 3, "backup", "-bogus").contains("Unknown option of backup: -bogus"));
		assertTrue(cli("", 3, "backup", "-backupset", "xyz").contains("Invalid value of -backupset"));
	}

	@Test
	public void statusAndBackup() throws Exception {
		assertTrue(cli("", 0, "status").contains("Service is IDLE"));
		assertTrue(cli("", 0, "backup").contains("There are no files selected, backup aborted"));
		// A random UUID is a set that surely does not exist.
		assertTrue(cli("", 0, "backup", "-backupset", UUID.randomUUID().toString())
				.contains("The backup set could not be found, backup aborted"));
		// -allowempty sends the request even though nothing is selected, unlike the plain backup
		// above.
		assertTrue(cli("", 0, "backup", "-allowempty").contains("Backup request sent"));
	}

	@Test
	public void configureAccountFromStandardInput() throws Exception {
		File installDir = agent.getInstallDir();
		Process sp = agent.java("com.jalvelio.stubs.spserver.SpServer", "--group", "grp:gkey", "--install", ".").start();
		try {
			// The wizard runs once SpServer has printed its SSL_SERVER= line, or after at most 60
			// × 500 ms = 30 s without failing.
			for (int i = 0; i < 60 && !agent.output("com.jalvelio.stubs.spserver.SpServer").contains("SSL_SERVER="); i++)
				Thread.sleep(500);
			// storage platform (the default SSL_SERVER), group, create key, account, password twice, key twice, create
			String out = cli("\ngrp\ngkey\nacct1\npass1234\npass1234\nkey12345\nkey12345\ny\n", 0, "configure", "account");
			// The prompts run together because the piped answers are not echoed.
			assertTrue(out, out.contains("Account name: Account password: Account password (again): Encryption key:"));
			assertTrue(out, out.contains("The account is configured"));
			assertTrue(new File(installDir, "connection.properties").isFile());
		} finally {
			sp.destroyForcibly();
		}
	}

	@Test
	public void configureRemoteServesOnlyTheTypedCredentials() throws Exception {
		int port = freePort();
		// start, a port that is not a number and then one, not all addresses, the default address, no storage
		// platform access, user name and password access, user, password twice
		String out = cli("y\nnine\n" + port + "\nn\n\nn\ny\nadmin\nsecret\nsecret\n", 0, "configure", "remote");
		// "nine" gets the retry message, and the number typed after it is accepted.
		assertTrue(out, out.contains("The port is a number, please try again") && out.contains("Remote management server: OK"));
		// Both no credentials and a wrong password must be refused.
		assertEquals(401, remoteCall(port, null));
		assertEquals(401, remoteCall(port, "admin:wrong"));
		assertEquals(200, remoteCall(port, "admin:secret"));
	}
}
