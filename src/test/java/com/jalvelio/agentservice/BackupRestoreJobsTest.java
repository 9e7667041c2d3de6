package com.jalvelio.agentservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.jalvelio.agentservice.ServiceProcess.waitFor;
import static com.jalvelio.agentservice.ServiceProcess.write;

import com.jalvelio.stubs.spserver.SpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.spi.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The account, backup and restore jobs as a user runs them through the ICLI, against the storage platform stand-in
 * started in the test; the exclusions (date, named filter on a folder) and mandatory files, also after a restart.
 */
public class BackupRestoreJobsTest {

	/**
	 * A per-test rule, so each test gets a new install and data directory and nothing is shared
	 * between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SpServer sp;
	private ServiceProcess agent;
	private File data;

	@Before
	public void start() throws Exception {
		File install = folder.newFolder("install");
		data = folder.newFolder("data");
		agent = new ServiceProcess(install);
		sp = new SpServer(Collections.singletonMap("grp", "gkey"), 5, 6, 0);
		sp.install(install);
		agent.start();
		icli("account create " + sp.getServer() + " grp gkey alice Passw0rd1 Secretkey1");
		// Account creation runs as a task, so the test polls until the account info shows the
		// account name.
		waitFor(() -> icli("account info").contains("Account Name : alice"));
		icli("settings set log.verbose=true");
		icli("settings set log.level=FINE");
	}

	@After
	public void stop() throws Exception {
		agent.kill();
		sp.close();
	}

	@Test
	public void backedUpFolderRestoresEqual() throws Exception {
		File src = new File(data, "src");
		byte[] bin = new byte[200000];
		// A fixed seed makes the 200000 bytes the same on every run.
		new Random(1).nextBytes(bin);
		write(new File(src, "sub/b.bin"), bin);
		write(new File(src, "a.txt"), "first".getBytes(StandardCharsets.UTF_8));
		icli("selection include " + src);

		String log = backup(1);
		assertTrue(log, log.contains("Added to: " + new File(src, "a.txt")) && !log.contains(" header")
				&& log.contains(System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")"));
		assertTrue(icli("cache ls").contains("Index Path : " + new File(src, "sub/b.bin")));
		// The restore target receives the source's absolute path under it, for example data/out0
		// followed by the full path of src.
		restore(0, new File(data, "out0"));
		assertArrayEquals(bin, read(new File(data, "out0" + src + "/sub/b.bin")));
		assertArrayEquals("first".getBytes(StandardCharsets.UTF_8), read(new File(data, "out0" + src + "/a.txt")));

		write(new File(src, "a.txt"), "second".getBytes(StandardCharsets.UTF_8));
		// the index tools leave the index free for the backup; the payload tools see the files held at the transfer
		assertTrue(icli("index stats").contains("File Count : "));
		// Holds the next backup at the transfer start, so the payload commands below can see its
		// files before they are sent.
		icli("pause set transfer-start20s");
		icli("backup initiate");
		waitFor(() -> icli("payload ls").contains("Index Path : " + new File(src, "a.txt")));
		Matcher hash = Pattern.compile("Path Hash : (\\S+)").matcher(icli("payload ls"));
		// The first path hash from the payload listing, looked up with a leading "^", must appear
		// in the answer.
		assertTrue(hash.find() && icli("payload contains ^" + hash.group(1)).contains(hash.group(1)));
		try (Stream<Path> payload = Files.walk(new File(agent.getInstallDir(), "tobackup").toPath())) {
			// The payload statistics must count exactly the regular files in the install
			// directory's tobackup folder.
			assertTrue(icli("payload stats").contains("File Count: " + payload.filter(Files::isRegularFile).count()));
		}
		// The backup started above is the second one; only its log is awaited here.
		backupLog(2);
		// Index 0 now restores the newer content, so index 0 refers to the latest backup.
		restore(0, new File(data, "out1"));
		assertArrayEquals("second".getBytes(StandardCharsets.UTF_8), read(new File(data, "out1" + src + "/a.txt")));
	}

	@Test
	public void exclusionsAndMandatoryFilesHoldAcrossARestart() throws Exception {
		File src = new File(data, "src");
		File keep = new File(src, "keep.txt");
		write(keep, "keep".getBytes(StandardCharsets.UTF_8));
		write(new File(src, "skip.tmp"), "skip".getBytes(StandardCharsets.UTF_8));
		write(new File(src, "old.txt"), "old".getBytes(StandardCharsets.UTF_8));
		assertTrue(new File(src, "old.txt").setLastModified(1577836800000L)); // 2020-01-01
		icli("selection include " + src);
		// old.txt's modification time lies before this date, and the assertion below expects it to
		// be excluded.
		icli("global date 2021-01-01");
		icli("filters add Temps *.tmp");
		// The named filter is applied as an exclusion on the source folder only.
		icli("filters apply Temps Exclude " + src);
		String first = backup(1);
		assertTrue(first, first.contains("Added to: " + keep) && !first.contains("skip.tmp") && !first.contains("old.txt"));
		// keep.txt is made mandatory after the first backup, and the setting must survive the
		// restart.
		icli("mandatory add " + keep);

		// Stop runs in its own JVM; the test waits for it and then for the service process to end
		// before restarting.
		assertTrue(agent.java("com.jalvelio.agentservice.Stop").start().waitFor(60, TimeUnit.SECONDS));
		agent.getService().waitFor(60, TimeUnit.SECONDS);
		agent.start();
		assertTrue(icli("mandatory ls").contains(keep.getPath()));
		backup(2);
		File out = new File(data, "out" + src);
		restore(0, new File(data, "out"));
		assertTrue(new File(out, "keep.txt").exists());
		// The second backup and its restore must still leave out the date-excluded and
		// filter-excluded files.
		assertFalse(new File(out, "skip.tmp").exists() || new File(out, "old.txt").exists());
	}

	@Test
	public void overLimitBackupAndWrongPasswordAreRefused() throws Exception {
		File big = new File(data, "big/big.bin");
		// Seven MiB of zeros, more than the account's limit.
		write(big, new byte[7 * 1024 * 1024]);
		icli("selection include " + big.getParent());
		icli("backup initiate");
		waitFor(() -> agent.lastLog(".log").contains(" MB over your account limit of 5 MB"));
		// The over-limit backup must not also be reported as successful.
		assertTrue(!agent.lastLog(".log").contains("Backup was successful"));

		// Reconnecting with a wrong password must end its task with a password mismatch.
		String id = trackingId(icli("account reconnect " + sp.getServer() + " grp gkey alice WrongPass9 Secretkey1"));
		waitFor(() -> !icli("tasks result " + id).contains("in progress"));
		assertTrue(icli("tasks result " + id).contains("Password mismatch"));

		String rest = new String(new URL("http://127.0.0.1:" + agent.port("service.rpc-server.localhost.port")
				+ "/v1/account/create?serverName=127.0.0.1&serverPort=" + sp.getServer().split(":")[1]
				+ "&groupName=grp&groupCreateKey=gkey&accountPassword=Passw0rd1&accountEncryptionKey=Secretkey1")
				.openStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		waitFor(() -> !icli("tasks result " + rest).contains("in progress"));
		assertTrue(icli("tasks result " + rest), icli("tasks result " + rest).contains("Invalid account name"));
	}

	@Test
	public void segmentedBackupStopsAtASegmentTheServerRefuses() throws Exception {
		byte[] bin = new byte[5 * 1024 * 1024];
		new Random(1).nextBytes(bin);
		// A 5 MiB file, which the existing comment says fills the account to its limit.
		write(new File(data, "src/a.bin"), bin); // fills the account up to its limit
		icli("selection include " + new File(data, "src"));
		backup(1);
		assertTrue(new File(data, "src/a.bin").delete());
		// b.bin is the first 1.5 MiB of the data and c.bin the 1.5 MiB starting at 2 MiB.
		write(new File(data, "src/b.bin"), Arrays.copyOf(bin, 1536 * 1024));
		write(new File(data, "src/c.bin"), Arrays.copyOfRange(bin, 2048 * 1024, 3584 * 1024));
		icli("settings set backup.segmented.backup=true");
		icli("settings set backup.segmented.loop=true");
		icli("settings set backup.segment.limit=1");
		icli("backup initiate");
		// Waits for the second job log and for either the end of the backup or a next-part line,
		// so that the assertion below can tell which of the two happened.
		waitFor(() -> agent.jobLogs(".log").length >= 2 && (icli("tasks current-backup").contains("Backup : false")
				|| agent.lastLog(".log").contains("Next part of segmented backup")));
		String log = agent.lastLog(".log");
		// The segmented backup must stop at the refused segment and not move on to a next part.
		assertTrue(log, log.contains("over your account limit") && !log.contains("Next part of segmented backup"));
	}

	@Test
	public void accountUpdateAppliesTheServerLimitToTheSettingsAllPartsShare() throws Exception {
		// A local limit of 999 is set first, so the account update must replace it with the
		// server's limit.
		icli("settings set backup.account.limit=999");
		String result = icli("tasks result " + accountUpdate());
		// 5242880 bytes is 5 x 1024 x 1024, which account info shows as 5 MB.
		assertTrue(result, result.contains("Account limit : 5242880") && !result.contains("Profile@"));
		assertTrue(icli("account info").contains("Backup Account Limit : 5 MB"));

		HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:"
				+ agent.port("service.rpc-server.localhost.port") + "/v1/settings/backup.max.retry/7").openConnection();
		put.setRequestMethod("PUT");
		// 204 is the expected empty success answer of the REST PUT, and the ICLI then reads the
		// new value.
		assertEquals(204, put.getResponseCode());
		assertTrue(icli("settings get backup.max.retry").contains(">7"));
	}

	@Test
	public void serverProfileLocksExcludesAndIncludesBesideTheUserSelectionUntilRemoved() throws Exception {
		File a = new File(data, "a/a.txt"), b = new File(data, "b/b.txt"), c = new File(data, "c/c.txt");
		for (File f : new File[] { a, b, c, new File(data, "b/x.log"), new File(data, "b/old.txt") })
			write(f, "12345".getBytes(StandardCharsets.UTF_8));
		assertTrue(new File(data, "b/old.txt").setLastModified(1546300800000L)); // 2019-01-01
		icli("selection include " + a.getParent());
		icli("selection include " + b.getParent());
		File profile = new File(data, "profile");
		// The profile has three sections: a setting, a lock with an exclusion and an exclude date,
		// and an extra inclusion of c's folder.
		write(profile, ("[a5backup.properties]\nbackup.max.retry=7\n[system2.properties]\noption=true\nexclusions=*.log\n"
				+ "excludedate=2020-01-01\n[selections.properties]\ninclusions=" + c.getParent() + "\n").getBytes(StandardCharsets.UTF_8));
		sp.setProfile(profile);
		accountUpdate();
		assertTrue(icli("settings get backup.max.retry").contains(">7") && icli("lockdown").contains("option : true"));
		String size = trackingId(icli("size calculate"));
		waitFor(() -> icli("tasks result " + size).contains("Item count"));
		// Three items: a.txt, b.txt and c.txt; x.log is removed by the profile's exclusion and
		// old.txt by its exclude date.
		assertTrue(icli("tasks result " + size), icli("tasks result " + size).contains("Item count : 3"));
		String log = backup(1);
		assertTrue(log, log.contains("Added to: " + a) && log.contains("Added to: " + b) && log.contains("Added to: " + c)
				&& !log.contains("x.log") && !log.contains("old.txt"));

		assertTrue(profile.delete());
		accountUpdate();
		// With the profile gone, the next account update undoes both the setting and the lock.
		assertTrue(!icli("settings get backup.max.retry").contains(">7") && icli("lockdown").contains("option : false"));
	}

	@Test
	public void interruptedBackupResumesOnceAndTheNextBackupIsNew() throws Exception {
		File src = new File(data, "src");
		byte[] bin = new byte[1000000];
		new Random(2).nextBytes(bin);
		write(new File(src, "b.bin"), bin);
		icli("selection include " + src);
		for (int limit = 0; limit < 3; limit++)
			icli("throttle limit " + limit + " 100"); // the transfer takes about 10 s at any hour
		icli("backup initiate");
		// The cancel is issued only once the job log shows the index being sent, so there is
		// something to resume.
		waitFor(() -> agent.lastLog(".log").contains("Sending backup index"));
		icli("tasks cancel");
		waitFor(() -> agent.lastLog(".log").contains("Interrupted by user") && icli("tasks current-backup").contains("Backup : false"));
		assertTrue(icli("backup resumable").contains("There is a resumable backup"));

		// "-r" resumes the interrupted backup; its job log is the second one.
		icli("backup initiate -r");
		waitFor(() -> agent.jobLogs(".log").length >= 2 && agent.lastLog(".log").contains("Backup status"));
		String resumed = agent.lastLog(".log");
		assertTrue(resumed, resumed.contains("Previous backup resumed") && resumed.contains("Backup was successful"));
		assertTrue(icli("backup resumable").contains("No backup to resume"));
		// Once the resumable backup is gone, the next backup is a new manual one and the third job
		// log.
		assertTrue(backup(3).contains("Manual backup started"));
	}

	@Test
	public void offeredUpdateIsDownloadedAndRun() throws Exception {
		File src = new File(data, "Upd.java");
		write(src, "class Upd { public static void main(String[] a) throws Exception { new java.io.File(\"updated\").createNewFile(); } }"
				.getBytes(StandardCharsets.UTF_8));
		// Compiles a class whose main creates "updated" in its working directory.
		ToolProvider.findFirst("javac").get().run(System.out, System.err, src.getPath());
		File jar = new File(data, "upd.jar");
		// "-cfe" makes Upd the jar's entry point, so running the jar runs that main.
		ToolProvider.findFirst("jar").get().run(System.out, System.err, "-cfe", jar.getPath(), "Upd", "-C", data.getPath(), "Upd.class");
		sp.setUpdate(jar);
		icli("update");
		waitFor(() -> new File(agent.getInstallDir(), "updated").exists());
		// The file appears in the install directory, and the downloaded jar saved as update1.jar
		// must equal the offered one byte for byte.
		assertArrayEquals(read(jar), read(new File(agent.getInstallDir(), "update1.jar")));
	}

	/** @return the tracking ID of the ended task */
	private String accountUpdate() throws Exception {
		String id = trackingId(icli("account update"));
		waitFor(() -> !icli("tasks result " + id).contains("in progress"));
		return id;
	}

	/**
	 * count is the minimum number of job logs expected once this backup exists, counting earlier
	 * backups of the test.
	 */
	private String backup(int count) throws Exception {
		icli("backup initiate");
		return backupLog(count);
	}

	private String backupLog(int count) throws Exception {
		// A job log counts only once it contains "Backup status", so a log that is still being
		// written is not read too early.
		waitFor(() -> agent.jobLogs(".log").length >= count && agent.lastLog(".log").contains("Backup status"));
		String log = agent.lastLog(".log");
		assertTrue(log, log.contains("Backup was successful"));
		return log;
	}

	private void restore(int index, File target) throws Exception {
		// index selects the backup to restore, 0 being the latest one.
		String id = trackingId(icli("restore initiate -i " + index + " -p " + target));
		waitFor(() -> !icli("tasks result " + id).contains("in progress"));
		String result = icli("tasks result " + id);
		// An answer with an exit code or an error fails the restore even if its log looks
		// complete.
		assertTrue(result, !result.contains("Exit Code") && !result.contains("Error"));
		assertTrue(agent.lastLog(".rlog"), agent.lastLog(".rlog").contains("Successfully completed restore"));
	}

	private String icli(String line) throws Exception {
		return agent.icli(line, 2000);
	}

	private static String trackingId(String answer) {
		Matcher m = Pattern.compile("Task Tracking ID : (\\S+)").matcher(answer);
		// Fails with the whole answer when it contains no tracking ID.
		assertTrue(answer, m.find());
		return m.group(1);
	}


	private static byte[] read(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}
}
