/*
 * Runs the service as its own process in a fresh temporary install directory before each test and
 * kills it afterwards, so the test reaches it only through its ports and the Stop program. The
 * test checks the ICLI help, an HTTP GET of the settings resource on the port read from the
 * settings file, that Stop ends the service, and that a second Stop reports it already stopped.
 */
package com.jalvelio.agentservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

	private ServiceProcess agent;

	@Before
	public void startService() throws Exception {
		agent = new ServiceProcess(folder.getRoot());
		agent.start();
	}

	@After
	public void killService() {
		// Runs even when the test fails midway, so no service process outlives its temporary
		// folder.
		agent.kill();
	}

	@Test
	public void serviceAnswersOnItsPortsAndStops() throws Exception {
		assertTrue(agent.icli("help", 3000).contains("Available Namespaces"));

		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:"
				+ agent.port("service.rpc-server.localhost.port") + "/v1/settings").openConnection();
		assertEquals(200, http.getResponseCode());
		assertTrue(IOUtils.toString(http.getInputStream(), StandardCharsets.UTF_8).contains("service.port="));

		// Stop must end within 60 s, and the service process must then exit within another 60 s.
		assertTrue(agent.java("com.jalvelio.agentservice.Stop").start().waitFor(60, TimeUnit.SECONDS));
		assertTrue("the service exits", agent.getService().waitFor(60, TimeUnit.SECONDS));

		// The output file is rewritten by this run, so the text read next is only this second
		// Stop's.
		assertTrue(agent.java("com.jalvelio.agentservice.Stop").start().waitFor(60, TimeUnit.SECONDS));
		String out = agent.output("com.jalvelio.agentservice.Stop");
		assertTrue(out, out.contains("Service already stopped"));
	}
}
