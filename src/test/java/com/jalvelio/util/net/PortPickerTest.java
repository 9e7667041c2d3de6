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
	public void takenPortIsReplacedByAFreeOneAndStored() throws Exception {
		try (ServerSocket taken = new ServerSocket(0)) {
			int takenPort = taken.getLocalPort();
			File file = folder.newFile("user.properties");
			PlainPropertyStore store = new PlainPropertyStore(file.toPath(), new Properties(), "User settings");
			Properties p = new Properties();
			p.setProperty("service.port", Integer.toString(takenPort));
			store.setProperties(p);

			Iterator<PortPicker.PickResult> results = new PortPicker(new String[] { "service.port" })
					.updatePropertiesFile(store).iterator();
			PortPicker.PickResult r = results.next();
			assertFalse(results.hasNext());

			assertTrue(r.isNewValue);
			assertNotEquals(takenPort, r.propertyValue);
			try (ServerSocket free = new ServerSocket(r.propertyValue)) {
				assertEquals(r.propertyValue, free.getLocalPort());
			}
			assertEquals(Integer.toString(r.propertyValue), store.getProperties().getProperty("service.port"));
		}
	}
}
