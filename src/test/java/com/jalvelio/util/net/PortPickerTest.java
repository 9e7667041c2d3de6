/*
 * A port that the settings take only from the defaults, and that is already in use, is replaced by
 * a free port, stored in the settings file and reported as new. The same port held in the user's
 * own properties is kept.
 */
package com.jalvelio.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import com.jalvelio.util.setting.PlainPropertyStore;

import java.io.File;
import java.net.ServerSocket;
import java.util.Iterator;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PortPickerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void takenDefaultPortIsReplacedAndStoredButOwnPortIsKept() throws Exception {
		// Binding port 0 takes a free port and holds it open for the whole test, so it counts as
		// taken.
		try (ServerSocket taken = new ServerSocket(0)) {
			int takenPort = taken.getLocalPort();
			Properties defaults = new Properties();
			defaults.setProperty("service.port", Integer.toString(takenPort));
			// The taken port is only a default; the user file starts empty.
			PlainPropertyStore store = new PlainPropertyStore(folder.newFile("user.properties").toPath(), defaults, "User settings");

			Iterator<PortPicker.PickResult> results = new PortPicker(new String[] { "service.port" })
					.updatePropertiesFile(store).iterator();
			PortPicker.PickResult r = results.next();
			// One result for each listed property name.
			assertFalse(results.hasNext());

			assertTrue(r.isNewValue);
			assertNotEquals(takenPort, r.propertyValue);
			// Binding the picked port shows that it is free.
			try (ServerSocket free = new ServerSocket(r.propertyValue)) {
				assertEquals(r.propertyValue, free.getLocalPort());
			}
			assertEquals(Integer.toString(r.propertyValue), store.getProperties().getProperty("service.port"));

			// a port the user settings hold is the running service's own: kept, for the single-instance check
			Properties own = new Properties();
			own.setProperty("service.port", Integer.toString(takenPort));
			// The user's own properties now hold the taken port.
			store.setProperties(own);
			r = new PortPicker(new String[] { "service.port" }).updatePropertiesFile(store).iterator().next();
			assertFalse(r.isNewValue);
			assertEquals(takenPort, r.propertyValue);
		}
	}
}
