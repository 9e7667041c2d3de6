package com.jalvelio.agentframework.settings;

import com.jalvelio.agentframework.gui.backupselectiontree.DirInfoTreeNodeI;
import com.jalvelio.agentframework.gui.backupselectiontree.SelectionFileSetI;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionUtils;
import com.jalvelio.agentframework.selection.old.DirInfoLocal;
import com.jalvelio.util.setting.PropertyStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.EnumSet;
import java.util.Properties;

import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLParserFactory;

/** Loads and saves the persisted selection and the lock-down settings. */
public final class Loader {

	private static volatile long selectionSetLastModified;

	private Loader() {
	}

	/** When the selection file this process last read or wrote was modified. */
	public static long getSelectionSetLastModified() {
		return selectionSetLastModified;
	}

	/** Parses a selection file (its "selection" element, or a folder element). */
	public static XMLElement loadSelectionFileSet(File file) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
			parser.setReader(new StdXMLReader(in));
			XMLElement result = (XMLElement) parser.parse();
			selectionSetLastModified = file.lastModified();
			return result;
		}
	}

	/** Carries the folders the old tree checks or excludes over to the backup set, then saves it to its file. */
	public static void saveSelectionFileSet(BackupSetI backupSet, SelectionFileSetI selectionSet) throws IOException {
		try {
			if (selectionSet != null) {
				applySelection(backupSet, selectionSet.getRoot());
			}
			backupSet.save();
		} catch (IOException x) {
			throw x;
		} catch (Exception x) {
			throw new IOException("Could not save backup set " + backupSet.getFile(), x);
		}
		selectionSetLastModified = backupSet.getFile().lastModified();
	}

	private static void applySelection(BackupSetI backupSet, DirInfoLocal node) throws Exception {
		if (node.getParent() != null && (node.isChecked(true) || node.isExcluded(true))) {
			SelectionNode target = backupSet.findFileSystemSelectionNode(node.getDirAbsolutePath(), true, true);
			target.setSelectionSet(EnumSet.of(NodeFlag.USER, NodeFlag.PERSISTENT, node.isChecked(true) ? NodeFlag.INCLUDED : NodeFlag.EXCLUDED));
			SelectionUtils.updateSelection(target);
		}
		for (DirInfoTreeNodeI child : node.getOldChildren()) {
			if (child instanceof DirInfoLocal && !child.isVirtual()) {
				applySelection(backupSet, (DirInfoLocal) child);
			}
		}
	}

	/** Saves a selection root in the old, serialised format. */
	public static void saveBackupSet(File file, Object root) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(root);
		}
		selectionSetLastModified = file.lastModified();
	}

	/** Replaces the lock-down settings (system2.properties). */
	public static void saveLockdownSettings(Properties properties) throws IOException {
		PropertyStore.getLockDownPropertyStore().setProperties(properties);
	}
}
