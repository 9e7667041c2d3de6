/*
 * Builds a selection tree over temporary folders, writes it to XML with DefaultBackupSetXmlFactory
 * and interprets the XML back. It then checks that the backup set id, an included folder, an
 * excluded subfolder, a file rule and the daily schedule all come back. The second test interprets
 * hand-written XML and checks where file entries nested in a folder element end up. Both tests
 * register the Linux node factory before any tree is built or read. Both name folders by the tree
 * paths that path() derives from absolute files.
 */
package com.jalvelio.agentservice.collector.bsxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SelectionUtils;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlGenerator;
import com.jalvelio.agentframework.selection.nodes.ComputerNode;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.selection.nodes.NodeFactory;
import com.jalvelio.agentframework.selection.nodes.RootNode;
import com.jalvelio.agentservice.collector.DefaultFileSelectionRule;
import com.jalvelio.agentservice.collector.os.LinuxNodeFactory;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.type.HourMinute;

import java.io.File;
import java.io.StringReader;
import java.util.EnumSet;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class DefaultBackupSetXmlFactoryTest {

	/**
	 * A new folder for each test, removed afterwards; its absolute paths lie under the "/" volume
	 * the tests look up.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writtenSelectionAndScheduleAreReadBack() throws Exception {
		// Registered before NodeFactory.getInstance is asked for the factory that creates the
		// nodes.
		LinuxNodeFactory.register();
		NodeFactory nodes = NodeFactory.getInstance();
		File photos = tmp.newFolder("photos");
		// Creates raw inside photos, so the excluded folder is nested in the included one.
		File raw = tmp.newFolder("photos", "raw");
		UUID guid = UUID.randomUUID();

		// The GUID and the 4 are read back below as the backup set id's GUID and number.
		RootNode root = nodes.createRootNode(guid, 4, "Photos", 6);
		ComputerNode computer = nodes.createComputerNode(root);
		root.addChildren(computer);
		// The "/" volume looked up next is found among the nodes this adds under the computer.
		computer.addComputerNodes();
		FileSystemNode volume = SelectionUtils.findFileSystemRoot(root, "/");
		// Both flags are true while the tree is built; the lookups in the interpreted tree pass
		// false for both.
		FileSystemNode photosNode = SelectionUtils.findFileSystemSelectionNode(volume, path(photos), true, true);
		photosNode.setSelectionSet(EnumSet.of(NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.INCLUDED));
		// A rule on the included folder whose flags exclude its pattern; the read-back checks its
		// definition and the EXCLUDED flag.
		photosNode.addRule(new DefaultFileSelectionRule("Raw images", "*.cr2", EnumSet.of(NodeFlag.USER, NodeFlag.EXCLUDED, NodeFlag.FILTERED), 50));
		SelectionUtils.findFileSystemSelectionNode(volume, path(raw), true, true)
				.setSelectionSet(EnumSet.of(NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.EXCLUDED));
		Schedule schedule = new Schedule();
		schedule.getDailySchedule().setEnabled(true);
		schedule.getDailySchedule().setTime(HourMinute.valueOf("21:30"));
		root.setSchedule(schedule);

		// The schedule is asked into the XML, and the final assertion reads it back from there.
		DefaultBackupSetXmlFactory factory = new DefaultBackupSetXmlFactory(NodeFlag.USER);
		factory.setScheduleIncluded(true);
		BackupSetXmlGenerator generator = factory.getGenerator(root);
		// Generates from the root down, with no parent.
		generator.generate(null, root);
		Element xml = generator.getDocument().getDocumentElement();
		assertEquals("7.0.4", xml.getAttribute("version"));

		// The interpreter is picked for this element and given no extra flags; what it returns for
		// the document element is the root node.
		RootNode read = (RootNode) factory.getInterpreter(xml, EnumSet.noneOf(NodeFlag.class)).interpret(null, xml);
		assertEquals(guid, read.getBackupSetID().getGUID());
		assertEquals(4, read.getBackupSetID().getNumber());
		FileSystemNode readVolume = SelectionUtils.findFileSystemRoot(read, "/");
		SelectionNode readPhotos = SelectionUtils.findFileSystemSelectionNode(readVolume, path(photos), false, false);
		SelectionNode readRaw = SelectionUtils.findFileSystemSelectionNode(readVolume, path(raw), false, false);
		assertTrue(readPhotos.isIncluded());
		assertTrue(readRaw.isExcluded());
		// The first and only rule added to the photos node.
		SelectionRule rule = readPhotos.getNodeRules().get(0);
		assertEquals("*.cr2", rule.getDefinition());
		assertTrue(rule.getSelectionFlags().contains(NodeFlag.EXCLUDED));
		assertEquals(HourMinute.valueOf("21:30"), read.getSchedule().getDailySchedule().getTime());
	}

	@Test
	public void version2ExcludedOrIncludedFileIsOnlyInItsFolder() throws Exception {
		LinuxNodeFactory.register();
		File raw = tmp.newFolder("photos", "raw");
		// Hand-written XML with no version attribute: the folder element names the temporary root,
		// while its files are full paths two levels below it, in photos/raw.
		String xml = "<selection><volume name=\"/\"><folder dir=\"" + tmp.getRoot().getAbsolutePath() + "\"><excluded><file name=\""
				+ new File(raw, "a.cr2").getAbsolutePath() + "\"/></excluded><included><file name=\"" + new File(raw, "b.cr2").getAbsolutePath()
				+ "\"/></included></folder></volume></selection>";
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		RootNode read = (RootNode) new DefaultBackupSetXmlFactory(NodeFlag.USER).getInterpreter(root, EnumSet.noneOf(NodeFlag.class)).interpret(null, root);
		FileSystemNode readVolume = SelectionUtils.findFileSystemRoot(read, "/");
		// The excluded file sits at its own full path.
		assertTrue(SelectionUtils.findFileSystemSelectionNode(readVolume, path(new File(raw, "a.cr2")), false, false).isExcluded());
		// Neither file, excluded or included, is made a direct child of the folder element's node.
		assertNull(SelectionUtils.findFileSystemSelectionNode(readVolume, path(tmp.getRoot()), false, false).findChild("a.cr2"));
		assertNull(SelectionUtils.findFileSystemSelectionNode(readVolume, path(tmp.getRoot()), false, false).findChild("b.cr2"));
	}

	/**
	 * Splits an absolute path into the tree path that the SelectionUtils lookups take.
	 */
	private static String[] path(File file) {
		return FileUtils.toTreePath(file.getAbsolutePath());
	}
}
