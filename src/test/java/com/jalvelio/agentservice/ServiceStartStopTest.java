package com.jalvelio.agentservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service as a user runs it: Start in its install directory, its ICLI and REST ports answering, and Stop.
 */
public class ServiceStartStopTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File installDir;
	private Process service;

	@Before
	public void startService() throws Exception {
		installDir = folder.getRoot();
		for (String name : new String[] { "log.properties", "defaults.properties" }) {
			try (InputStream in = getClass().getResourceAsStream("/" + name)) {
				Files.copy(in, new File(installDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		service = java("com.jalvelio.agentservice.Start").start();
		waitForPort("service.port");
	}

	@After
	public void killService() {
		service.destroyForcibly();
	}

	@Test
	public void serviceAnswersOnItsPortsAndStops() throws Exception {
		assertTrue(icli("help").contains("Available Namespaces"));

		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port("service.rpc-server.localhost.port") + "/v1/settings").openConnection();
		assertEquals(200, http.getResponseCode());
		assertTrue(IOUtils.toString(http.getInputStream(), StandardCharsets.UTF_8).contains("service.port="));

		Process stop = java("com.jalvelio.agentservice.Stop").start();
		assertTrue(stop.waitFor(60, TimeUnit.SECONDS));
		assertTrue("the service exits", service.waitFor(60, TimeUnit.SECONDS));

		assertTrue(java("com.jalvelio.agentservice.Stop").start().waitFor(60, TimeUnit.SECONDS));
		String out = new String(Files.readAllBytes(new File(installDir, "com.jalvelio.agentservice.Stop.out").toPath()), StandardCharsets.UTF_8);
		assertTrue(out, out.contains("Service already stopped"));
	}

	private ProcessBuilder java(String mainClass) {
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), mainClass)
				.directory(installDir).redirectErrorStream(true).redirectOutput(new File(installDir, mainClass + ".out"));
	}

	private String icli(String line) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port("service.port"))) {
			socket.setSoTimeout(3000);
			OutputStream out = socket.getOutputStream();
			out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			StringBuilder text = new StringBuilder();
			byte[] buffer = new byte[8192];
			try {
				for (int n; (n = socket.getInputStream().read(buffer)) > 0;) {
					text.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				// the console keeps the connection open: the answer is what came before the time-out
			}
			return text.toString();
		}
	}

	private int port(String key) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(new File(installDir, "a5backup.properties"))) {
			settings.load(in);
		}
		return Integer.parseInt(settings.getProperty(key));
	}

	private void waitForPort(String key) throws Exception {
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end && service.isAlive()) {
			try (Socket socket = new Socket("127.0.0.1", port(key))) {
				return;
			} catch (IOException | NumberFormatException | NullPointerException e) {
				Thread.sleep(500);
			}
		}
		throw new AssertionError("the service did not open " + key);
	}
}
