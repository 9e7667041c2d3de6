/*
 * Saves a backup set's selection to an XML file, loads it into a new BackupSet from the same file,
 * and checks the included and excluded folders and an inherited file. A second test writes a
 * truncated XML file and checks that loading it leaves a backup copy under the name
 * FileUtils.getBackupFile gives. Each test registers the Linux node factory before it builds any
 * BackupSet.
 */
package com.jalvelio.agentservice.collector;

import static org.junit.Assert.assertTrue;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionUtils;
import com.jalvelio.agentservice.collector.os.LinuxNodeFactory;
import com.jalvelio.util.file.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackupSetSelectionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedSelectionIsLoadedBack() throws Exception {
		// Repeated in each test, because JUnit sets no order between test methods.
		LinuxNodeFactory.register(); // as Start does
		File file = new File(tmp.getRoot(), "selection.xml");
		File photos = tmp.newFolder("photos");
		File raw = tmp.newFolder("photos", "raw");
		BackupSetId id = new BackupSetId(UUID.randomUUID(), 1, "Test set");

		BackupSet set = new BackupSet(id, file, EnumSet.of(NodeFlag.USER));
		set.findFileSystemSelectionNode(photos.getAbsolutePath(), true, true)
				.setSelectionSet(EnumSet.of(NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.INCLUDED));
		set.findFileSystemSelectionNode(raw.getAbsolutePath(), true, true)
				.setSelectionSet(EnumSet.of(NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.EXCLUDED));
		// Done after both folders are flagged and before save, so the saved tree holds the
		// recalculated state.
		SelectionUtils.recalculateSelectionTree(set.getRootNode());
		set.save();

		BackupSet loaded = new BackupSet(id, file, EnumSet.of(NodeFlag.USER));
		SelectionNode loadedPhotos = loaded.findFileSystemSelectionNode(photos.getAbsolutePath(), false, false);
		SelectionNode loadedRaw = loaded.findFileSystemSelectionNode(raw.getAbsolutePath(), false, false);
		assertTrue(loadedPhotos.isIncluded());
		assertTrue(loadedRaw.isExcluded());
		// a.jpg was never created on disk nor flagged, so its inclusion can only come from photos,
		// which shows the inherited state survives the reload.
		assertTrue(loaded.findFileSystemSelectionNode(new File(photos, "a.jpg").getAbsolutePath(), true, false).isIncluded());
	}

	@Test
	public void malformedSelectionIsKeptInItsBackupFile() throws Exception {
		LinuxNodeFactory.register();
		File file = new File(tmp.getRoot(), "selection.xml");
		// The file ends inside an opening tag, so it cannot parse; getRootNode then loads it, and
		// the backup copy is expected afterwards.
		Files.write(file.toPath(), "<set guid=\"".getBytes(StandardCharsets.UTF_8));
		new BackupSet(new BackupSetId(UUID.randomUUID(), 1, "Test set"), file, EnumSet.of(NodeFlag.USER)).getRootNode();
		assertTrue(FileUtils.getBackupFile(file).exists());
	}
}
