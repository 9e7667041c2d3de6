package com.jalvelio.agentservice.collector;

import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.selection.nodes.NodeFactory;
import com.jalvelio.util.invoke.constructs.Operation;

import java.io.File;
import java.util.Arrays;

/**
 * Walks the entries on disk below a folder node of the selection.
 */
public class SelectionNodeIterationContext {

	private SelectionNodeIterationContext() {
	}

	/**
	 * Hands a node of each file and folder in the folder to the operation, in name order: the selection's own node
	 * where it keeps one (with its flags and children), else a new one.
	 */
	public static void getFileAndFolderNodes(FileSystemNode folder, Operation<FileSystemNode> operation) {
		NodeFactory factory = NodeFactory.getInstance();
		for (File entry : list(folder.getFile())) {
			SelectionNode kept = folder.findChild(entry.getName());
			operation.perform(kept instanceof FileSystemNode ? (FileSystemNode) kept : factory.createFileSystemNode(folder, entry));
		}
	}

	/**
	 * Hands the files in the folder to the operation, in name order.
	 *
	 * @param recursive whether the files of the sub-folders follow
	 * @param includeFolders whether the folders themselves are handed on too
	 */
	public static void getFiles(FileSystemNode folder, boolean recursive, boolean includeFolders, Operation<File> operation) {
		walk(folder.getFile(), recursive, includeFolders, operation);
	}

	private static void walk(File dir, boolean recursive, boolean includeFolders, Operation<File> operation) {
		for (File entry : list(dir)) {
			if (!entry.isDirectory()) {
				operation.perform(entry);
				continue;
			}
			if (includeFolders) {
				operation.perform(entry);
			}
			if (recursive) {
				walk(entry, true, includeFolders, operation);
			}
		}
	}

	private static File[] list(File dir) {
		File[] entries = dir.listFiles();
		if (entries == null) {
			return new File[0];
		}
		Arrays.sort(entries);
		return entries;
	}
}
