/*
 * Sends settings, schedule, throttle and remote commands through the shared service's ICLI, then
 * checks both the ICLI's answers and a5backup.properties in the install directory. settingsFile
 * reads that file anew at each call, so each assertion sees what the preceding commands left on
 * disk. The remote test checks the credentials with an HTTP call to the port it configured.
 */
package com.jalvelio.agentservice.icli;

import static com.jalvelio.agentservice.cli.CliMainTest.freePort;
import static com.jalvelio.agentservice.cli.CliMainTest.remoteCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The ICLI's settings, schedule, throttle and remote commands change the user settings; wrong arguments get their
 * message.
 */
public class IcliSettingsCommandsTest extends IcliServiceTest {

	private static String settingsFile() throws Exception {
		return new String(Files.readAllBytes(file("a5backup.properties").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void settingsGetAndSet() throws Exception {
		// 14 is the value the test expects before any change; since the service is shared, later
		// tests see 21.
		assertTrue(icli("settings get backup.cache.time").contains("14"));
		icli("settings set backup.cache.time=21");
		assertTrue(icli("settings get backup.cache.time").contains("21"));
		assertTrue(settingsFile().contains("backup.cache.time=21"));
		// ls-non-default prints each changed setting as "key : value".
		assertTrue(icli("settings ls-non-default").contains("backup.cache.time : 21"));
	}

	@Test
	public void scheduleSetAndShow() throws Exception {
		assertTrue(icli("schedule set 10:30,14:00").contains("Schedule succesfully set"));
		icli("schedule set Monday 08:15");
		String shown = icli("schedule");
		// Times typed as 10:30 are shown and stored as 10h30, and a weekday time switches on the
		// advanced schedule.
		assertTrue(shown, shown.contains("scheduler.active : true") && shown.contains("scheduler.time : 10h30,14h00"));
		assertTrue(shown, shown.contains("Monday : 08h15") && shown.contains("scheduler.advancedschedule : true"));
		assertTrue(settingsFile().contains("scheduler.Monday=08h15"));
		// the backup set (with its schedule) still saves
		assertTrue(icli("selection ls").contains("Backup set: Default"));
		assertTrue(icli("schedule set Friday every 0").contains("Schedule succesfully set"));
	}

	@Test
	public void throttleLimit() throws Exception {
		// Limit index 5 gets 512 Kb/s; the stored list has six comma-separated entries, indexes 0
		// to 5, so 512 is the last one.
		assertTrue(icli("throttle limit 5 512").contains("Limit 5 set to: 512"));
		String shown = icli("throttle");
		assertTrue(shown, shown.contains("limit 5       : 512 Kb/s") && shown.contains("Day 6      : 1 1 1"));
		assertTrue(settingsFile().contains("backup.throttle.limits=0,0,0,0,0,512"));
		// The interval is in minutes and must be a multiple of 15: 30 is accepted here, while 20
		// is refused in the wrong-argument test.
		assertTrue(icli("throttle interval 30").contains("Interval set to: 30 min"));
		assertTrue(settingsFile().contains("backup.throttle.slotlength=30"));
	}

	@Test
	public void remoteEnableServesOnlyTheTypedCredentials() throws Exception {
		// A free port is taken so the remote server does not clash with ports already in use.
		int port = freePort();
		icli("remote enable -port " + port + " -ip 127.0.0.1 -custom enable -user admin -pass secret");
		// No credentials and a wrong password both get 401; only the user and password given on
		// the command line get 200.
		assertEquals(401, remoteCall(port, null));
		assertEquals(401, remoteCall(port, "admin:wrong"));
		assertEquals(200, remoteCall(port, "admin:secret"));
	}

	@Test
	public void wrongArgumentsGetTheCommandsMessage() throws Exception {
		// Each malformed command gets its own error text in the answer instead of a failed ICLI
		// call.
		assertTrue(icli("settings get no.such.key").contains("Error: No such setting with key no.such.key"));
		assertTrue(icli("settings set no-equals-sign").contains("Error: Invalid format. Expected key=value"));
		assertTrue(icli("throttle interval 20").contains("The value must be a multiple of 15"));
		assertTrue(icli("settings bogus").contains("Error: Invalid command for namespace Settings: settings bogus"));
	}
}
