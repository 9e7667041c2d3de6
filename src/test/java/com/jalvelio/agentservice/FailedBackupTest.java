/*
 * Starts the agent service process directly, with a VSS plug-in jar and a VSS description file,
 * creates account bob, and runs four backups in turn. The first fails while a VSS component is
 * selected; the second succeeds once it is excluded. The third fails because its snapshot folder
 * path lies inside a regular file; the fourth succeeds after dr.backup is turned off. backup waits
 * for the count-th job log and for no running backup, so each backup ends before the next one
 * starts. stop destroys the process and closes the server.
 */
package com.jalvelio.agentservice;

import static org.junit.Assert.assertTrue;
import static com.jalvelio.agentservice.ServiceProcess.waitFor;

import com.jalvelio.backup5.plugin.PluginServiceTest;
import com.jalvelio.stubs.spserver.SpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A backup that fails (indexing a VSS component ends off Windows, an unexpected exception in the backup thread) ends
 * with its error, and the next backup succeeds: the failed one released the index database.
 */
public class FailedBackupTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SpServer sp;
	private ServiceProcess agent;
	/**
	 * The service process started by the test; stop destroys it forcibly.
	 */
	private Process service;

	@After
	public void stop() throws Exception {
		service.destroyForcibly();
		sp.close();
	}

	@Test
	public void backupAfterFailedBackupsSucceeds() throws Exception {
		File install = folder.newFolder("install");
		File src = folder.newFolder("src");
		Files.write(new File(src, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
		agent = new ServiceProcess(install);
		sp = new SpServer(Collections.singletonMap("grp", "gkey"), 5, 6, 0);
		sp.install(install);
		// Writes a plug-in jar with "29" and "VSS" for the VSS plug-in class; "29" comes back as
		// the first part of one selection path in selectVssComponent.
		PluginServiceTest.pluginJar(new File(install, "plugins"), "29", "VSS", "com.jalvelio.backup5.plugin.vss.VssPlugin");
		File vss = new File(install, "vss.xml");
		// Describes one writer, "Data Writer", with one component captioned "Data files"; the
		// selection paths end in "Data Writer/Data files".
		Files.write(vss.toPath(), ("<vss><writer id=\"11111111-2222-3333-4444-555555555555\" instance=\"aaaaaaaa-bbbb-cccc-dddd-"
				+ "eeeeeeeeeeee\" name=\"Data Writer\" usage=\"3\" state=\"1\" failure=\"0\" restoreMethod=\"0\"><component name="
				+ "\"Data Files\" logicalPath=\"\" caption=\"Data files\" type=\"2\" selectable=\"true\" selectableForRestore="
				+ "\"true\" dependencies=\"0\"/></writer></vss>").getBytes(StandardCharsets.UTF_8));
		ProcessBuilder start = agent.java("com.jalvelio.agentservice.Start");
		// The JVM reads JAVA_TOOL_OPTIONS, so the started process gets jalvelio.vss.description
		// pointing at vss.xml.
		start.environment().put("JAVA_TOOL_OPTIONS", "-Djalvelio.vss.description=" + vss);
		service = start.start();
		// Polls until a TCP connection to service.port succeeds; the number and null exceptions
		// count as not ready yet, like a refused connection.
		waitFor(() -> {
			try (Socket socket = new Socket("127.0.0.1", agent.port("service.port"))) {
				return true;
			} catch (IOException | NumberFormatException | NullPointerException e) {
				return false;
			}
		});
		icli("account create " + sp.getServer() + " grp gkey bob Passw0rd1 Secretkey1");
		waitFor(() -> icli("account info").contains("Account Name : bob"));
		icli("selection include " + src);

		selectVssComponent("include");
		// With the component included, the first backup ends with "Could not index backup set";
		// the second must then succeed.
		assertTrue(backup(1).contains("Could not index backup set"));
		selectVssComponent("exclude");
		assertTrue(backup(2).contains("Backup was successful"));

		icli("settings set dr.backup=true");
		icli("settings set dr.disk.backup=true");
		// The path lies below a.txt, which is a regular file, so the snapshot folder cannot be
		// created there.
		icli("settings set dr.disk.backup.path=" + new File(src, "a.txt/snapshots"));
		assertTrue(backup(3).contains("Could not create the snapshot folder"));
		icli("settings set dr.backup=false");
		assertTrue(backup(4).contains("Backup was successful"));
	}

	private void selectVssComponent(String how) throws Exception {
		// Posts a raw XML-RPC call to selection.setPluginSelection with 0, two paths built from
		// node, "Y", and how. The paths are "VSS Plugin/Other/Data Writer/Data files" and
		// "29/Other/Data Writer/Data files".
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:"
				+ agent.port("service.rpc-server.localhost.port") + "/xmlrpc").openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "text/xml");
		String node = "<param><value>%sOther/Data Writer/Data files</value></param>";
		http.getOutputStream().write(("<?xml version=\"1.0\"?><methodCall><methodName>selection.setPluginSelection"
				+ "</methodName><params><param><value><i4>0</i4></value></param>" + String.format(node, "VSS Plugin/")
				+ String.format(node, "29/") + "<param><value>Y</value></param><param><value>" + how
				+ "</value></param></params></methodCall>").getBytes(StandardCharsets.UTF_8));
		// Opening the response sends the request and waits for the answer; selection save then
		// stores the choice.
		http.getInputStream().close();
		icli("selection save");
	}

	/** Runs the backup and returns its log once it has ended (its last line says so). */
	private String backup(int count) throws Exception {
		icli("backup initiate");
		// Unlike the other test's helper, this one does not require success: it waits until the
		// count-th log exists and no backup runs.
		waitFor(() -> agent.jobLogs(".log").length >= count && icli("tasks current-backup").contains("Backup : false"));
		return agent.lastLog(".log");
	}

	private String icli(String line) throws Exception {
		return agent.icli(line, 2000);
	}

}
