/*
 * Runs one backup and three restores through the command-line program, with the service in its own
 * process and an SpServer created in this JVM. The service gets an account and a file selection
 * over the ICLI. Each CliMain run only sends a request, so the test polls the newest job log for
 * the outcome before it checks the files. A restore writes under its target folder followed by the
 * file's full original path, which is why paths are built as "out" + data + "/src/...".
 */
package com.jalvelio.agentservice.cli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.jalvelio.agentservice.ServiceProcess.waitFor;
import static com.jalvelio.agentservice.ServiceProcess.write;

import com.jalvelio.agentservice.ServiceProcess;
import com.jalvelio.stubs.spserver.SpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command line's backup and restore against the storage platform stand-in, as a user runs them. */
public class CliRestoreTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SpServer sp;
	private ServiceProcess agent;

	@After
	public void stop() throws Exception {
		// Kills the service before closing the server it backs up to.
		agent.kill();
		sp.close();
	}

	@Test
	public void backupThenRestoreGivesEqualFiles() throws Exception {
		File data = folder.newFolder("data");
		agent = new ServiceProcess(folder.newFolder("install"));
		// The group name and key here must match the ones the account create command below sends.
		sp = new SpServer(Collections.singletonMap("grp", "gkey"), 50, 60, 0);
		sp.install(agent.getInstallDir());
		agent.start();
		agent.icli("account create " + sp.getServer() + " grp gkey alice Passw0rd1 Secretkey1", 2000);
		// The account create answer does not mean the account is ready, so this polls account info
		// each second for up to 90 s.
		waitFor(() -> agent.icli("account info", 2000).contains("Account Name : alice"));
		// The fixed seed gives the same 300000 bytes on every run.
		byte[] bin = new byte[300000];
		new Random(1).nextBytes(bin);
		write(new File(data, "src/sub/b.bin"), bin);
		write(new File(data, "src/a.txt"), "first".getBytes(StandardCharsets.UTF_8));
		write(new File(data, "src/old.bin"), bin);
		// The date is set to 1 June 2020, earlier than the 01/01/2021 filter of the last restore,
		// so that restore leaves out old.bin but keeps b.bin, which was just written.
		new File(data, "src/old.bin").setLastModified(new SimpleDateFormat("MM/dd/yyyy").parse("06/01/2020").getTime());
		agent.icli("selection include " + new File(data, "src"), 2000);

		assertTrue(cli("backup").contains("Backup request sent"));
		waitFor(() -> agent.lastLog(".log").contains("Backup status"));
		// Checked apart from the wait, so that a failed backup puts its whole log in the failure
		// message.
		assertTrue(agent.lastLog(".log"), agent.lastLog(".log").contains("Backup was successful"));
		// "[0] " shows that at least one backup date is listed, the date that -rd 0 picks.
		assertTrue(cli("dates").contains("[0] "));
		assertTrue(cli("restore", "-rd", "0", "-rp", data + "/out", "-overwrite").contains("Restoring from date"));
		waitFor(() -> agent.lastLog(".rlog").contains("Successfully completed restore"));
		// With data at /tmp/j/data, the file lands at /tmp/j/data/out/tmp/j/data/src/sub/b.bin.
		assertArrayEquals(bin, Files.readAllBytes(new File(data, "out" + data + "/src/sub/b.bin").toPath()));
		assertEquals("first", new String(Files.readAllBytes(new File(data, "out" + data + "/src/a.txt").toPath()),
				StandardCharsets.UTF_8));

		// without -overwrite an existing file stays as it is, a missing one is restored
		write(new File(data, "out" + data + "/src/a.txt"), "mine".getBytes(StandardCharsets.UTF_8));
		new File(data, "out" + data + "/src/sub/b.bin").delete();
		cli("restore", "-rd", "0", "-rp", data + "/out");
		// lastLog picks the newest name, and requiring two .rlog files keeps the first restore's
		// log from satisfying this wait.
		waitFor(() -> agent.jobLogs(".rlog").length == 2 && agent.lastLog(".rlog").contains("Files skipped during restore"));
		assertEquals("mine", new String(Files.readAllBytes(new File(data, "out" + data + "/src/a.txt").toPath()),
				StandardCharsets.UTF_8));
		assertArrayEquals(bin, Files.readAllBytes(new File(data, "out" + data + "/src/sub/b.bin").toPath()));

		// Restores only .bin files not older than 01/01/2021, with compression on, into a separate
		// folder, so b.bin is the only file expected there.
		cli("restore", "-rd", "0", "-rp", data + "/bins", "-fext", ".bin", "-fd", "01/01/2021", "-compression", "on");
		waitFor(() -> agent.jobLogs(".rlog").length == 3 && agent.lastLog(".rlog").contains("Successfully completed restore"));
		assertArrayEquals(bin, Files.readAllBytes(new File(data, "bins" + data + "/src/sub/b.bin").toPath()));
		assertFalse(new File(data, "bins" + data + "/src/a.txt").exists());
		assertFalse("older than -fd", new File(data, "bins" + data + "/src/old.bin").exists());
	}

	/**
	 * Runs CliMain with no standard input and fails unless it ends within 120 s with exit code 0;
	 * returns its combined output and error text.
	 */
	private String cli(String... args) throws Exception {
		String cli = CliMain.class.getName();
		Process process = agent.java(cli, args).start();
		assertTrue("the command line ends", process.waitFor(120, TimeUnit.SECONDS));
		String out = agent.output(cli);
		assertEquals(out, 0, process.exitValue());
		return out;
	}
}
