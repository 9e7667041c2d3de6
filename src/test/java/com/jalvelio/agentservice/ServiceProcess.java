package com.jalvelio.agentservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Test helper: the agent's programs run as processes in an install directory, as a user runs them; the service's
 * ports read from its user settings file; a line sent to its ICLI.
 */
public class ServiceProcess {

	private final File installDir;
	private Process service;

	/** Makes an install directory with the files a start needs. */
	public ServiceProcess(File installDir) throws IOException {
		this.installDir = installDir;
		// Copied from the test class path; a file already in the folder is overwritten.
		for (String name : new String[] { "log.properties", "defaults.properties" }) {
			try (InputStream in = ServiceProcess.class.getResourceAsStream("/" + name)) {
				Files.copy(in, new File(installDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public File getInstallDir() {
		return installDir;
	}

	public Process getService() {
		return service;
	}

	/** Starts the service and waits until its ICLI port and then its XML-RPC port (a little later) answer. */
	public Process start() throws Exception {
		service = java("com.jalvelio.agentservice.Start").start();
		// Gives up after 120 s or as soon as the process dies; the error then shows the service's
		// output.
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end && service.isAlive()) {
			// The ports are read again on each try because the settings file may not exist yet;
			// both ports must accept.
			try (Socket socket = new Socket("127.0.0.1", port("service.port"));
					Socket rpc = new Socket("127.0.0.1", port("service.rpc-server.localhost.port"))) {
				return service;
			} catch (IOException | NumberFormatException | NullPointerException e) {
				Thread.sleep(500);
			}
		}
		throw new AssertionError("the service did not start: " + output("com.jalvelio.agentservice.Start"));
	}

	public void kill() {
		if (service != null) {
			service.destroyForcibly();
		}
	}

	/** A program of the agent run in the install directory, its output (and errors) in {@link #output(String)}. */
	public ProcessBuilder java(String mainClass, String... args) {
		// Runs with the test's own JVM and class path; --add-opens lets class path code reach the
		// JDK's internal XML serializer.
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		// Standard output and errors both go to <mainClass>.out in the install dir, replaced on
		// each run.
		return new ProcessBuilder(command).directory(installDir).redirectErrorStream(true)
				.redirectOutput(new File(installDir, mainClass + ".out"));
	}

	public String output(String mainClass) throws IOException {
		File out = new File(installDir, mainClass + ".out");
		return out.exists() ? new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8) : "";
	}

	public int port(String key) throws IOException {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(new File(installDir, "a5backup.properties"))) {
			settings.load(in);
		}
		// A missing key gives null, which parseInt rejects with NumberFormatException.
		return Integer.parseInt(settings.getProperty(key));
	}

	/** The job logs (logs/yyyyMMddHHmmss*<suffix>: ".log" backups, ".rlog" restores). */
	public File[] jobLogs(String suffix) {
		// Job logs are named by a yyyyMMddHHmmss timestamp, so a leading '2' leaves out other
		// files in logs; with no logs folder the result is empty.
		File[] logs = new File(installDir, "logs").listFiles((dir, name) -> name.startsWith("2") && name.endsWith(suffix));
		return logs == null ? new File[0] : logs;
	}

	/** The newest job log's text, "" when there is none. */
	public String lastLog(String suffix) throws IOException {
		File last = null;
		// The fixed-width timestamp names sort in time order, so the greatest name is the newest
		// log.
		for (File f : jobLogs(suffix))
			if (last == null || f.getName().compareTo(last.getName()) > 0)
				last = f;
		return last == null ? "" : new String(Files.readAllBytes(last.toPath()), StandardCharsets.UTF_8);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits until the condition holds; fails after 90 s. */
	public static void waitFor(Condition condition) throws Exception {
		// Polls once a second for up to 90 s; an exception from the condition ends the wait at
		// once.
		long end = System.currentTimeMillis() + 90000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(1000);
		}
	}

	/** Writes the file, making its folders. */
	public static void write(File file, byte[] content) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	/** Sends a line to the ICLI and returns what it answers within the time-out (the console keeps the line open). */
	public String icli(String line, int timeoutMillis) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port("service.port"))) {
			socket.setSoTimeout(timeoutMillis);
			OutputStream out = socket.getOutputStream();
			// The ICLI reads CRLF-terminated lines.
			out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			StringBuilder text = new StringBuilder();
			byte[] buffer = new byte[8192];
			try {
				// The console keeps the line open, so the loop usually ends by the time-out's
				// exception and not by end of stream.
				for (int n; (n = socket.getInputStream().read(buffer)) > 0;) {
					text.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				// the time-out ends the answer
			}
			return text.toString();
		}
	}
}
