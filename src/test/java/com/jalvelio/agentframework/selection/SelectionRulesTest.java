/*
 * Builds FileSystemNode trees over real temporary files and checks which nodes come out included
 * or excluded. The root gets selection flags and rules, and child links each new node to its
 * parent in both directions. After any change to flags, recalculateSelectionTree or
 * updateSelection must run before isIncluded or isExcluded is read. The first test covers a folder
 * rule and user choices below the folder; the second covers administrator rules by name and by
 * modification time, which a user inclusion does not beat.
 */
package com.jalvelio.agentframework.selection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvelio.agentframework.selection.nodes.FileSystemNode;

import java.io.File;
import java.util.Date;
import java.util.EnumSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SelectionRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The node gets its parent in the constructor and is also added to the parent's children, so
	 * the tree can be walked downward from the root.
	 */
	private FileSystemNode child(FileSystemNode parent, File file) {
		FileSystemNode result = new FileSystemNode(parent, file);
		parent.addChildren(result);
		return result;
	}

	@Test
	public void includedFolderWithWildcardExclusion() throws Exception {
		File dir = tmp.newFolder("docs");
		FileSystemNode folder = new FileSystemNode(null, dir);
		folder.setSelectionSet(EnumSet.of(NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.INCLUDED));
		// The rule sits only on the top folder, yet d.tmp in sub is expected to be excluded too,
		// so the rule reaches all levels below.
		folder.addRule(new SimpleFileSelectionRule(0, "Temporary files", "*.tmp",
				EnumSet.of(NodeFlag.USER, NodeFlag.EXCLUDED, NodeFlag.FILTERED)));
		FileSystemNode temp = child(folder, tmp.newFile("docs/a.tmp"));
		FileSystemNode text = child(folder, tmp.newFile("docs/b.txt"));
		FileSystemNode sub = child(folder, tmp.newFolder("docs", "sub"));
		FileSystemNode subText = child(sub, tmp.newFile("docs/sub/c.txt"));
		FileSystemNode subTemp = child(sub, tmp.newFile("docs/sub/d.tmp"));

		// One recalculation from the root derives the state of every node in the tree.
		SelectionUtils.recalculateSelectionTree(folder);

		assertTrue(folder.isIncluded());
		assertTrue(temp.isExcluded());
		assertTrue(text.isIncluded());
		assertTrue(sub.isIncluded());
		assertTrue(subText.isIncluded());
		assertTrue(subTemp.isExcluded());

		// the user's own choice on a file beats the rule
		temp.setSelectionSet(EnumSet.of(NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.INCLUDED));
		// The new flags take effect only through updateSelection.
		SelectionUtils.updateSelection(temp);
		assertTrue(temp.isIncluded());

		// deselecting the folder takes the user's choices below it away too
		SelectionUtils.deselect(folder);
		// deselect alone is followed by updateSelection before the children are read.
		SelectionUtils.updateSelection(folder);
		assertFalse(text.isIncluded() || temp.isIncluded());
	}

	@Test
	public void globalExclusionByNameAndByModificationTime() throws Exception {
		File dir = tmp.newFolder("data");
		FileSystemNode volume = new FileSystemNode(null, dir);
		volume.setSelectionSet(EnumSet.of(NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.INCLUDED));
		// One day is 24 × 3600 × 1000 = 86,400,000 ms; the L keeps the product in long arithmetic.
		Date cutoff = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
		volume.addRule(new GlobalSelectionRule.FilenameRule(200, "Global exclusions",
				Selection.EXCLUDED_BY_ADMINISTRATOR.getFlags(), "*.bak; *.TMP"));
		volume.addRule(new GlobalSelectionRule.FileModifiedRule(300, "Old files",
				Selection.EXCLUDED_BY_ADMINISTRATOR.getFlags(), null, cutoff));
		File oldFile = tmp.newFile("data/old.doc");
		// One hour older than the cutoff puts old.doc under the FileModifiedRule; the assertion
		// fails the test if the file system refuses the timestamp.
		assertTrue(oldFile.setLastModified(cutoff.getTime() - 3600 * 1000L));
		FileSystemNode backup = child(volume, tmp.newFile("data/x.bak"));
		FileSystemNode old = child(volume, oldFile);
		FileSystemNode recent = child(volume, tmp.newFile("data/new.doc"));

		// an explicit user inclusion does not beat the administrator
		backup.setSelectionSet(EnumSet.of(NodeFlag.USER, NodeFlag.PERSISTENT, NodeFlag.INCLUDED));
		SelectionUtils.recalculateSelectionTree(volume);

		assertTrue(backup.isExcluded());
		assertTrue(old.isExcluded());
		assertTrue(recent.isIncluded());
		// The administrator's exclusion also marks the node's selection as locked.
		assertTrue(backup.getSelection().locked());
	}
}
