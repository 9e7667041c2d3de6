/*
 * Starts one service process in a temporary install folder for the whole class and waits until its
 * REST API answers. It then drives the service as clients do: raw HTTP calls under /v1, Spring
 * RestTemplate with JAXB for XML bodies, and XML-RPC proxies from RpcFacade for the backup tree
 * and user settings. Tasks are started over REST and polled through result() until their status
 * says completed. Their result, logs and data streams are then fetched by task id. All tests share
 * the one process and its settings until killService ends it after the last test.
 */
package com.jalvelio.agentservice.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvelio.agentconsole.rest.ObjectStreamConsumer;
import com.jalvelio.agentconsole.rest.TaskDataQuery;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.rpc.RpcClientFactory;
import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.dto.ScanItemInfo;
import com.jalvelio.agentframework.tasks.dto.SizeCalcSuccess;
import com.jalvelio.agentframework.tasks.dto.TaskResult;
import com.jalvelio.agentframework.tasks.dto.TaskStatus;
import com.jalvelio.agentframework.tasks.dto.TaskStatusCompleted;
import com.jalvelio.agentservice.ServiceProcess;
import com.jalvelio.agentservice.integration.SerializingHttpMessageConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * The service's REST API (/v1) and XML-RPC handlers as the console and other clients call them, on a running service.
 */
public class WebApiTest {

	/**
	 * A class rule, so the install folder lasts as long as the shared service.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set once in startService and read by every static helper.
	 */
	private static ServiceProcess agent;
	private static int port;

	@BeforeClass
	public static void startService() throws Exception {
		agent = new ServiceProcess(folder.newFolder("install"));
		agent.start();
		// The local RPC server's port, which call() also uses for the REST API under /v1.
		port = agent.port("service.rpc-server.localhost.port");
		// Polls every 500 ms for up to a minute; a refused connection means nothing is listening
		// yet, while any answer, whatever its status, ends the wait.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {// the ICLI answers first, then the web server
			try {
				call("GET", "settings", null);
				return;
			} catch (java.net.ConnectException e) {
				Thread.sleep(500);
			}
		}
	}

	@AfterClass
	public static void killService() {
		agent.kill();
	}

	/** The status code, then the body. */
	private static String[] call(String method, String path, String body) throws Exception {
		// Paths are relative to /v1, so call("GET", "settings", null) requests /v1/settings on the
		// service port.
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/v1/" + path).openConnection();
		http.setRequestMethod(method);
		// A body is sent only when one is given, as UTF-8; output must be enabled before the
		// stream is taken.
		if (body != null) {
			http.setDoOutput(true);
			try (OutputStream out = http.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Sends the request and waits for the status.
		int code = http.getResponseCode();
		// Statuses from 400 up are read from the error stream, which may be null and then gives an
		// empty body.
		try (InputStream in = code < 400 ? http.getInputStream() : http.getErrorStream()) {
			return new String[] { String.valueOf(code), in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8) };
		}
	}

	/**
	 * Fails unless the status is 200, with the path and body as the message.
	 */
	private static String get(String path) throws Exception {
		String[] answer = call("GET", path, null);
		assertEquals(path + ": " + answer[1], "200", answer[0]);
		return answer[1];
	}

	/** Waits for the task to complete and returns its result. */
	private static String result(String taskId) throws Exception {
		// Polls the status every 300 ms for up to a minute, then fetches the result whether or not
		// the task completed.
		long end = System.currentTimeMillis() + 60000;
		while (!get("tasks/" + taskId + "/status").contains("completed") && System.currentTimeMillis() < end) {
			Thread.sleep(300);
		}
		return get("tasks/" + taskId + "/result");
	}

	/**
	 * A new client factory for the local RPC server on each call.
	 */
	private static RpcClientFactory rpc() throws Exception {
		return RpcFacade.getLocalInstance(port).getLocalClientFactory();
	}

	@Test
	public void settingsCrud() throws Exception {
		// The value can come in the path, as here, or as the request body, as in the next PUT;
		// both answer 204.
		assertEquals("204", call("PUT", "settings/restore.default.path/one", null)[0]);
		assertEquals("one", get("settings/restore.default.path"));
		assertEquals("204", call("PUT", "settings/restore.default.path", "two")[0]);
		// The JSON list holds each setting as one "key=value" string; settings.xml and format=xml
		// give the same list as XML items.
		assertTrue(get("settings").contains("\"restore.default.path=two\""));
		assertTrue(get("settings.xml").contains("<item>restore.default.path=two</item>"));
		assertTrue(get("settings?format=xml").contains("<item>service.port="));
		assertEquals("204", call("DELETE", "settings/restore.default.path", null)[0]);
		assertTrue(!get("settings").contains("restore.default.path"));
	}

	@Test
	public void unknownSettingGetsAnError() throws Exception {
		// An unknown setting answers 500, while a date that cannot be parsed answers 400.
		assertEquals("500", call("GET", "settings/no.such.setting", null)[0]);
		assertEquals("400", call("GET", "backups/not-a-date/nodes", null)[0]);
	}

	@Test
	public void sizeCalculationOfASelectedFolder() throws Exception {
		File data = folder.newFolder("data");
		// 12345 zero bytes, so the task must count one item of exactly that size.
		Files.write(new File(data, "a.bin").toPath(), new byte[12345]);
		SelectionTreeI tree = rpc().getInstance(SelectionTreeI.class, "BackupTree");
		tree.setFileSelection(data, new SelectionFlagSet(NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.INCLUDED));
		// Saved so that the size task started over REST sees the folder as selected.
		tree.saveSelection();

		// The body of the start call is the new task's id.
		String id = get("size/start");
		String result = result(id);
		assertTrue(result, result.contains("\"itemCount\":1") && result.contains("\"totalSize\":12345"));
		assertTrue(get("tasks").contains(id));
		RestTemplate console = new RestTemplate();// as the console's size dialog reads them (XML, through JAXB)
		// Put first so that XML answers are read by JAXB before the default converters are tried.
		console.getMessageConverters().add(0, new Jaxb2RootElementHttpMessageConverter());
		String base = "http://localhost:" + port + "/v1/tasks/{id}/";
		// The status and result come back as typed objects: the completed status wraps a
		// TaskStatusCompleted, and the result's success is a SizeCalcSuccess.
		assertTrue(console.getForObject(base + "status", TaskStatus.class, id).getValue() instanceof TaskStatusCompleted);
		assertEquals(12345, ((SizeCalcSuccess) console.getForObject(base + "result", TaskResult.class, id).getSuccess()).getTotalSize());
		// The listing names the stream with its .json suffix; it is then fetched, and consumed
		// over RPC, by the bare name.
		assertTrue(get("tasks/" + id + "/data").contains("largestitems.json"));
		assertTrue(get("tasks/" + id + "/data/largestitems").contains("a.bin"));
		final List<String> names = new ArrayList<String>();
		// Reads the same stream as deserialized ScanItemInfo objects, collecting their names.
		new TaskDataQuery(rpc().getInstance(UserSettings.class, "usersettings")).consumeStream(id, "largestitems",
				new ObjectStreamConsumer<ScanItemInfo>() {
					@Override
					public void consume(Iterator<ScanItemInfo> items) {
						while (items.hasNext()) {
							names.add(items.next().getName());
						}
					}
				});
		assertEquals(Arrays.asList("a.bin"), names);
		String deleted = null; // the service closes the stream it served a moment after the reader has it all
		// Up to 20 tries 250 ms apart, keeping the last status for the assertion.
		for (int i = 0; i < 20 && !"200".equals(deleted = call("DELETE", "tasks/" + id + "/data", null)[0]); i++)
			Thread.sleep(250);
		assertEquals("200", deleted);
		// After deletion the XML listing still answers with a TaskDataList.
		assertTrue(get("tasks/" + id + "/data.xml").contains("TaskDataList"));
	}

	@Test
	public void serialisedBodiesOfTheApiClassesOnly() throws Exception {
		// An API class survives the round trip through the converter.
		ScanItemInfo item = new ScanItemInfo();
		item.setName("a.bin");
		assertEquals("a.bin", ((ScanItemInfo) readSerialised(item)).getName());
		try {
			readSerialised(new File("a.bin"));// a class that the REST API does not send
			fail();
		} catch (InvalidClassException expected) {
		}
	}

	@Test
	public void taskDataStreamsOfTheApiClassesOnly() throws Exception {
		// A stream holding a File, which is not an API class, followed by null.
		File stream = folder.newFile("plain");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(stream))) {
			out.writeObject(new File("a.bin"));// a class that the REST API does not send
			out.writeObject(null);
		}
		// The ICLI command registers the file as task data, and the task id is matched in its
		// output.
		Matcher id = Pattern.compile("DataTask\\S*").matcher(agent.icli("test data-task unmanaged " + stream, 2000));
		assertTrue(id.find());
		try {
			// Reading the stream fails with IndexException instead of handing out the File.
			new TaskDataQuery(rpc().getInstance(UserSettings.class, "usersettings")).consumeStream(id.group(), "plain",
					items -> items.forEachRemaining(item -> { }));
			fail();
		} catch (IndexException expected) {
		}
	}

	/**
	 * Serializes the object and reads it back through SerializingHttpMessageConverter, as a body
	 * with no headers.
	 */
	private static Serializable readSerialised(Serializable object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return new SerializingHttpMessageConverter().read(Serializable.class, new HttpInputMessage() {
			@Override
			public InputStream getBody() {
				return new ByteArrayInputStream(bytes.toByteArray());
			}

			@Override
			public HttpHeaders getHeaders() {
				return new HttpHeaders();
			}
		});
	}

	@Test
	public void healthCheck() throws Exception {
		// Started with speed=false; the start call's body is the task id.
		String id = get("healthcheck/start?speed=false");
		assertTrue(id, id.startsWith("HealthCheckTask"));
		String result = result(id);
		assertTrue(result, result.contains("\"healthCheck\"") && result.contains("\"memoryRequested\":true"));
		// The logs come back as JSON whose entry array holds at least one object.
		assertTrue(get("tasks/" + id + "/logs").contains("\"entry\":[{"));
	}

	@Test
	public void xmlRpcBackupTreeAndUserSettings() throws Exception {
		UserSettings settings = rpc().getInstance(UserSettings.class, "usersettings");
		// A setting written over XML-RPC is read back both over RPC and over REST, so both reach
		// the same store.
		settings.setString("restore.default.path", "/restore/here");
		assertEquals("/restore/here", settings.getString("restore.default.path"));
		assertEquals("/restore/here", get("settings/restore.default.path"));
		// The port the tests use is itself one of the settings.
		assertEquals(port, settings.getInt("service.rpc-server.localhost.port", 0));

		SelectionTreeI tree = rpc().getInstance(SelectionTreeI.class, "BackupTree");
		assertTrue(tree.getNewSession().length() > 0);
		assertTrue(tree.getRootNodes(folder.getRoot()).getNodes().length > 0);
		File rpc = folder.newFolder("rpc");
		// Including the folder makes a file inside it included; the second call then excludes the
		// same folder.
		assertTrue(tree.setFileSelection(rpc, new SelectionFlagSet(NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.INCLUDED)).isIncluded());
		assertTrue(tree.getFileSelection(new File(rpc, "x.txt")).isIncluded());
		assertTrue(tree.setFileSelection(rpc, new SelectionFlagSet(NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.EXCLUDED)).isExcluded());
	}

	@Test
	public void upgradeModel() throws Exception {
		assertEquals("204", call("PUT", "settings/scheduler.Monday/15h00", null)[0]);// a setting without an option
		// The upgrade model lists the setting with its value; its XML form has a
		// DiscoveredFeatureModel element.
		assertTrue(get("upgrade").contains("\"scheduler.Monday\":\"15h00\""));
		assertTrue(get("upgrade.xml").contains("<DiscoveredFeatureModel>"));
		// An update file that does not exist still answers 200, with ERROR as the body.
		assertEquals("ERROR", get("updates?filename=no-such-update.jar"));
	}
}
