/*
 * Builds a plug-in folder of three jars from the project's own compiled plug-in classes and writes
 * a description of writers and components. It then starts the service as its own Java process,
 * with that description passed as a system property. The service counts as started once both its
 * service port and its local RPC port accept connections. Tests then drive the plug-ins through
 * ICLI commands and XML-RPC calls posted by hand, and read the backupset.xml the service writes
 * into the same folder. Each test gets a new folder and process, and the process is destroyed
 * after it.
 */
package com.jalvelio.backup5.plugin;

import static org.junit.Assert.assertTrue;

import com.jalvelio.agentservice.ServiceProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plug-ins loaded by the service from its plug-in folder, with their ICLI commands: the script plug-in's actions
 * imported and listed, the VSS plug-in's writers and components through the VSS stand-in, in its ICLI and the backup tree;
 * the console's plug-in requests ("prp://") to the MS SQL plug-in's nodes.
 */
public class PluginServiceTest {

	/**
	 * Per test, so each test's service starts in a new folder.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * agent knows the folder, its ports and the ICLI; service is the process started from that
	 * folder.
	 */
	private ServiceProcess agent;
	private Process service;

	/** A plug-in jar as the pom's jar executions write it: the plug-in's classes and its manifest entries. */
	public static void pluginJar(File pluginDir, String id, String name, String pluginClass) throws Exception {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Backup5-Plugin-ID", id);
		main.putValue("Plugin-Class", pluginClass);
		main.putValue("Plugin-Name", name);
		main.putValue("Plugin-Version", "5.0");
		main.putValue("Plugin-Build", "1");
		// The compiled main classes next to the test classes' location, so
		// .../target/test-classes/../classes normalizes to .../target/classes.
		Path classes = new File(PluginServiceTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.toPath().resolve("../classes").normalize();
		// The plug-in class's package as a path, so
		// com.jalvelio.backup5.plugin.script.ScriptPlugin gives
		// com/jalvelio/backup5/plugin/script.
		String pkg = pluginClass.substring(0, pluginClass.lastIndexOf('.')).replace('.', '/');
		pluginDir.mkdirs();
		// The jar is named after the plug-in id, such as plugins/20.jar.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(pluginDir, id + ".jar")), manifest);
				Stream<Path> files = Files.walk(classes.resolve(pkg))) {
			// Walks the package folder and its subfolders, making each regular file a jar entry;
			// the stream's iterator is cast to Iterable so that a plain loop can call
			// readAllBytes, which throws a checked exception.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Entry names are relative to the classes folder and use '/' whatever the platform
				// separator is.
				jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
				jar.write(Files.readAllBytes(file));
				jar.closeEntry();
			}
		}
	}

	@Before
	public void startService() throws Exception {
		File dir = folder.getRoot();
		agent = new ServiceProcess(dir);
		// Three plug-ins with ids 20, 29 and 7; the tests address them by these ids.
		pluginJar(new File(dir, "plugins"), "20", "Script", "com.jalvelio.backup5.plugin.script.ScriptPlugin");
		pluginJar(new File(dir, "plugins"), "29", "VSS", "com.jalvelio.backup5.plugin.vss.VssPlugin");
		pluginJar(new File(dir, "plugins"), "7", "MS SQL Server", "com.jalvelio.backup5.plugin.mssql.MSSQLPlugin");
		File vss = new File(dir, "vss.xml");
		// Four writers: the first has a component with one file set in the service folder, the
		// second has a component with a caption, and the last two have no components.
		Files.write(vss.toPath(), ("<vss><writer id=\"E8132975-6F93-4464-A53E-1050253AE220\" instance=\"0\" name=\"System Writer\""
				+ " usage=\"1\" state=\"1\" failure=\"0\" restoreMethod=\"0\"><component name=\"System Files\" logicalPath=\"\""
				+ " caption=\"\" type=\"2\" selectable=\"true\" selectableForRestore=\"true\" dependencies=\"0\"><file path=\""
				+ dir + "/\" spec=\"*.xml\" recursive=\"false\" alternateLocation=\"\"/></component></writer>"
				+ "<writer id=\"11111111-2222-3333-4444-555555555555\" instance=\"0\" name=\"Data Writer\" usage=\"3\""
				+ " state=\"1\" failure=\"0\" restoreMethod=\"0\"><component name=\"Data Files\" logicalPath=\"\""
				+ " caption=\"Data files\" type=\"2\" selectable=\"true\" selectableForRestore=\"true\" dependencies=\"0\">"
				+ "</component></writer>"
				// Exchange's and the IIS metabase writer's ids as published
				+ "<writer id=\"76FE1AC4-15F7-4BCD-987E-8E1ACB462FB7\" instance=\"0\" name=\"Exchange Writer\" usage=\"3\"/>"
				+ "<writer id=\"59B1F0CF-90EF-465F-9609-6CA8B2938366\" instance=\"0\" name=\"IIS Metabase Writer\" usage=\"3\"/>"
				+ "</vss>")
				.getBytes(StandardCharsets.UTF_8));
		// Runs the service's main class in a separate JVM, which reads JAVA_TOOL_OPTIONS on
		// start-up, so the description path reaches it as a system property.
		ProcessBuilder start = agent.java("com.jalvelio.agentservice.Start");
		start.environment().put("JAVA_TOOL_OPTIONS", "-Djalvelio.vss.description=" + vss);
		service = start.start();
		// Waits up to 90 seconds, stopping early if the process ends.
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end && service.isAlive()) {
			// Both ports must accept a connection; while the ports cannot be read yet, the
			// lookups' NumberFormatException or NullPointerException is retried like a refused
			// connection.
			try (Socket socket = new Socket("127.0.0.1", agent.port("service.port"));
					Socket rpc = new Socket("127.0.0.1", agent.port("service.rpc-server.localhost.port"))) {
				return;
			} catch (IOException | NumberFormatException | NullPointerException e) {
				Thread.sleep(500);
			}
		}
		// Reached on timeout or when the process has died; the message carries its output.
		throw new AssertionError("the service did not start: " + agent.output("com.jalvelio.agentservice.Start"));
	}

	@After
	public void killService() {
		// Destroyed forcibly, so no process outlives its test folder.
		service.destroyForcibly();
	}

	@Test
	public void pluginsLoadAndTheirIcliCommandsAnswer() throws Exception {
		// Each plug-in is reported as name:id=version.
		String versions = agent.icli("versions", 3000);
		assertTrue(versions, versions.contains("Script Plug-in:20=5.0.1") && versions.contains("VSS Plug-in:29=5.0.1"));

		// Event 1 is listed as BACKUP_START, and the imported actions use that event.
		assertTrue(agent.icli("script ls-events", 3000).contains("BACKUP_START : 1"));
		File action = folder.newFile("action.txt");
		// An action file of "key: value" lines, which is imported and then found by its name.
		Files.write(action.toPath(), ("Name: stamp\nExecutable: /bin/true\nEvent ID: 1\nParams: x\nWorking Dir: /tmp\n"
				+ "Enabled: true\nWait for process: yes\nAbort backup on nonzero exit code: no\n").getBytes(StandardCharsets.UTF_8));
		agent.icli("script import " + action, 3000);
		assertTrue(agent.icli("script ls", 3000).contains("stamp"));
		String show = agent.icli("script show stamp", 3000);
		// Shown with " : " between key and value.
		assertTrue(show, show.contains("Executable : /bin/true") && show.contains("Event ID : 1"));
		// a file in the format of "script show template"
		Files.write(action.toPath(), ("Name: stamp2\nExecutable: /bin/true\nEvent ID: 1\nParams: x\nWorking Dir: /tmp\n"
				+ "Enabled: Yes\nWait for process: Yes\nAbort backup on nonzero exit code: No\n").getBytes(StandardCharsets.UTF_8));
		agent.icli("script import " + action, 3000);
		show = agent.icli("script show stamp2", 3000);
		assertTrue(show, show.contains("Enabled : Yes"));
		// parameters with commas read back whole
		Files.write(action.toPath(), ("Name: stamp3\nExecutable: /bin/true\nEvent ID: 1\nParams: -o a,b\nWorking Dir: /tmp\n"
				+ "Enabled: Yes\nWait for process: Yes\nAbort backup on nonzero exit code: No\n").getBytes(StandardCharsets.UTF_8));
		agent.icli("script import " + action, 3000);
		show = agent.icli("script show stamp3", 3000);
		assertTrue(show, show.contains("Params : -o a,b"));
	}

	@Test
	public void vssWritersAndComponentsShownThroughTheStandIn() throws Exception {
		String writers = agent.icli("vss writers", 3000);
		// The writers, each with state 1 in the description, are listed with Stable among them.
		assertTrue(writers, writers.contains("System Writer") && writers.contains("Stable"));
		String components = agent.icli("vss components", 3000);
		// The component's one file element counts as one file set.
		assertTrue(components, components.contains("System Files (type 2, 1 file sets"));

		// the backup tree as the console asks it: Exchange's writers in their group, the unknown ones under "Other"
		String groups = pluginNodes("VSS Plugin", "29", "X");
		assertTrue(groups, groups.contains("<value>Other</value>") && groups.contains("<value>Exchange group</value>"));
		// Each level is asked for by its name path and its id path; the component then appears by
		// its caption, Data files.
		assertTrue(pluginNodes("VSS Plugin/Other", "29/Other", "Y").contains("<value>Data Writer</value>"));
		assertTrue(pluginNodes("VSS Plugin/Other/Data Writer", "29/Other/Data Writer", "Y").contains("<value>Data files</value>"));

		// a component selected there is the writer's component in the saved backup set
		pluginRequest("setPluginSelection", "VSS Plugin/Other/Data Writer/Data files", "29/Other/Data Writer/Data files", "Y", "include");
		// Writes the selection to backupset.xml in the service folder.
		agent.icli("selection save", 3000);
		String set = new String(Files.readAllBytes(new File(folder.getRoot(), "backupset.xml").toPath()), StandardCharsets.UTF_8);
		// The node chosen by its caption, Data files, is saved as included under the component's
		// name, Data Files; (?s) lets .* cross lines.
		assertTrue(set, set.matches("(?s).*<writer [^>]*name=\"Data Writer\">\\s*<component [^>]*name=\"Data Files\" select=\"included\".*"));
	}

	@Test
	public void pluginRequestsReachTheMsSqlPluginNodes() throws Exception {
		// Requests to plug-in 7 go through service.executeRequest as prp URLs; & is written as
		// &amp; because xmlRpc puts each value into the XML as it is.
		String prp = "prp://plugin:7/";
		assertTrue(xmlRpc("service.executeRequest", prp + "addServerInstance?host=sqlhost&amp;port=1433").contains("sqlhost:1433"));
		xmlRpc("service.executeRequest", prp + "setPluginDetail?dump.folder=%2Fdumps&amp;log.maintenance=TRUNCATE");
		// the node path names the instance
		xmlRpc("service.executeRequest", prp + "sqlhost%3A1433/setServerDetail?server=sqlhost&amp;port=1500");
		String set = new String(Files.readAllBytes(new File(folder.getRoot(), "backupset.xml").toPath()), StandardCharsets.UTF_8);
		// The plug-in's details become attributes of its element, and the instance keeps its name
		// but takes the new port.
		assertTrue(set, set.matches("(?s).*<plugin dumpFolder=\"/dumps\" id=\"7\" logmaint=\"TRUNCATE\"[^>]*>\\s*"
				+ "<instance [^>]*name=\"sqlhost:1433\"[^>]*port=\"1500\".*"));
		// An id with no plug-in answers with a message instead of failing the call.
		assertTrue(xmlRpc("service.executeRequest", "prp://plugin:99/addServerInstance").contains("Plugin 99 not found"));
	}

	private String pluginNodes(String namePath, String idPath, String attribs) throws IOException {
		return pluginRequest("getPluginNodes", namePath, idPath, attribs);
	}

	private String pluginRequest(String method, String... params) throws IOException {
		// Adds a leading int 0 and the selection. prefix: pluginNodes("VSS Plugin", "29", "X")
		// calls selection.getPluginNodes(0, "VSS Plugin", "29", "X").
		return xmlRpc("selection." + method, ArrayUtils.insert(0, params, "<i4>0</i4>"));
	}

	/** An XML-RPC call of the method with the values (XML) as parameters; its answer. */
	private String xmlRpc(String method, String... params) throws IOException {
		// Values go into the request unescaped: plain text is an XML-RPC string, and markup such
		// as <i4> gives another type.
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:"
				+ agent.port("service.rpc-server.localhost.port") + "/xmlrpc").openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "text/xml");
		StringBuilder call = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>" + method
				+ "</methodName><params>");
		for (String param : params)
			call.append("<param><value>").append(param).append("</value></param>");
		http.getOutputStream().write(call.append("</params></methodCall>").toString().getBytes(StandardCharsets.UTF_8));
		// The answer is returned as raw, unparsed XML.
		return IOUtils.toString(http.getInputStream(), StandardCharsets.UTF_8);
	}
}
