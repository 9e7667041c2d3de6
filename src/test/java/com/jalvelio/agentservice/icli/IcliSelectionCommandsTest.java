/*
 * Drives the running service's ICLI with the text a user would type, and checks the results in the
 * ICLI's answers, in the files the service writes into its install directory, and over XML-RPC.
 * All tests share one service started by the base class, so a selection made by one test stays in
 * the backup set for the tests that follow unless "test reset-sets" clears it. Size tasks are
 * started from the ICLI, and their status and result are read back by the tracking ID the start
 * command prints.
 */
package com.jalvelio.agentservice.icli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.selection.BackupSelectionRpc;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The ICLI's selection commands change and list the backup set; so do the legacy words; a size task started from it
 * finishes; "test reset-sets" empties the default set; a global folder exclusion set there is removed through XML-RPC.
 */
public class IcliSelectionCommandsTest extends IcliServiceTest {

	@Test
	public void selectionIncludeAndLsThenSizeTaskStatus() throws Exception {
		// The tree holds a 6-byte file directly in data and another file in data/sub, and sub is
		// excluded below, so only the first file should be counted.
		File data = folder.newFolder("data");
		new File(data, "sub").mkdir();
		Files.write(new File(data, "a.txt").toPath(), "hello\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(data, "sub/b.txt").toPath(), "not this one\n".getBytes(StandardCharsets.UTF_8));
		String sub = new File(data, "sub").getPath();

		// The include and exclude both go into the default set; "selection save" runs before
		// backupset.xml is read further down.
		icli("selection include " + data.getPath());
		icli("selection exclude " + sub);
		icli("selection save");
		String listed = icli("selection ls");
		assertTrue(listed, listed.contains("Backup set: Default") && listed.contains("+ " + data.getPath())
				&& listed.contains("- " + sub));
		String saved = new String(Files.readAllBytes(file("backupset.xml").toPath()), StandardCharsets.UTF_8);
		// The saved XML names the folder by its last path element, data.getName(), not by its full
		// path.
		assertTrue(saved, saved.contains("<folder name=\"" + data.getName() + "\" select=\"include\">"));

		// "size calculate" only starts a task, and its answer carries the tracking ID, taken as
		// the run of non-space characters after the label.
		Matcher id = Pattern.compile("Task Tracking ID : (\\S+)").matcher(icli("size calculate"));
		assertTrue(id.find());
		// Polls at most 20 times with no sleep in between, so each ICLI round trip sets the pace;
		// the last status seen is the failure message.
		String status = "";
		for (int i = 0; i < 20 && !status.contains("Completed"); i++)
			status = icli("tasks status " + id.group(1));
		assertTrue(status, status.contains("Completed"));
		String result = icli("tasks result " + id.group(1));
		// Only a.txt is counted: "hello\n" is 6 bytes in UTF-8, and sub/b.txt is left out by the
		// exclusion.
		assertTrue(result, result.contains("Item count : 1") && result.contains("Total size : 6"));
		// An unknown ID gets a message in the answer rather than a failed ICLI call.
		assertEquals(true, icli("tasks status no-such-task").contains("Task status unavailable"));
	}

	@Test
	public void legacyNodeSelectAndSaveChangeTheBackupSet() throws Exception {
		File legacy = folder.newFolder("legacy");
		StringBuilder words = new StringBuilder();
		// One "cd" per path element; substring(1) drops the leading "/" so the split yields no
		// empty first name, e.g. /tmp/x/legacy gives "cd tmp", "cd x", "cd legacy".
		for (String name : legacy.getPath().substring(1).split("/"))
			words.append("cd ").append(name).append("\r\n");
		// All words go in one ICLI call, separated by CRLF, so the cd steps, node select and save
		// run in the same session, and the answer holds the output of every line.
		String answer = icli(words + "node select\r\nnode status\r\nsave");
		assertTrue(answer, answer.contains("Node Name: legacy Status: selected") && answer.contains("Backup set saved"));
		// After the legacy "save", the selection listing shows the folder as included, so both
		// command sets act on the same backup set.
		String listed = icli("selection ls");
		assertTrue(listed, listed.contains("+ " + legacy.getPath()));
	}

	@Test
	public void resetSetsLeavesAnEmptyDefaultSelection() throws Exception {
		File kept = folder.newFolder("kept");
		icli("selection include " + kept.getPath());
		assertTrue(icli("selection ls").contains("+ " + kept.getPath()));
		assertTrue(icli("test reset-sets").contains("done"));
		String listed = icli("selection ls");
		// The default set still exists but lists no included path; "+ /" would match any included
		// absolute path.
		assertTrue(listed, listed.contains("Backup set: Default") && !listed.contains("+ /"));
	}

	@Test
	public void globalFolderExclusionRemovedThroughXmlRpc() throws Exception {
		// "global folder" adds an exclusion by bare name, listed with "-" and no path.
		icli("global folder skipme");
		assertTrue(icli("selection ls").contains("- skipme"));
		// An XML-RPC client on the loopback address and the localhost RPC port that the service
		// reports through agent.port.
		BackupSelectionRpc selection = RpcFacade.getInstance(agent.port("service.rpc-server.localhost.port"))
				.getClientFactory(InetAddress.getLoopbackAddress(), null, null).getInstance(BackupSelectionRpc.class, null);
		// The first removal returns 0 and a second one returns 1, because the name is no longer
		// there.
		assertEquals(0, selection.removeGlobalNamedFolderExclusion("skipme"));
		assertEquals(1, selection.removeGlobalNamedFolderExclusion("skipme"));
		assertTrue(!icli("selection ls").contains("- skipme"));
	}

	@Test
	public void globalFileFilterRemovedThroughXmlRpcKeepsTheDateExclusion() throws Exception {
		// A date exclusion is set first, so the file filter's add and remove below can be checked
		// against it.
		icli("global date 2001-02-03");
		BackupSelectionRpc selection = RpcFacade.getInstance(agent.port("service.rpc-server.localhost.port"))
				.getClientFactory(InetAddress.getLoopbackAddress(), null, null).getInstance(BackupSelectionRpc.class, null);
		assertEquals(0, selection.addGlobalFileFilterExclusion("*.tmp"));
		assertEquals(0, selection.removeGlobalFileFilterExclusion("*.tmp"));
		// After the filter is removed, the date exclusion set through the ICLI must still be in
		// system2.properties, read here as ISO-8859-1.
		String lockdown = new String(Files.readAllBytes(file("system2.properties").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(lockdown, lockdown.contains("excludedate=2001-02-03"));
	}
}
