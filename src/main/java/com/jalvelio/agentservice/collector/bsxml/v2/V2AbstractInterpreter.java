/*
 * Shared helpers for v2 selection interpreters. They map checked and excluded properties to node
 * flags and turn backslashes into forward slashes. They also place an entry under a parent node by
 * walking up from its folder until the parent's path is reached. Any missing intermediate folder
 * nodes are created on the way back down.
 */
package com.jalvelio.agentservice.collector.bsxml.v2;

import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.nodes.BackupSetXmlAbstractInterpreter;
import com.jalvelio.agentframework.selection.nodes.InterpreterFactory;
import com.jalvelio.agentframework.selection.nodes.NodeFactory;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.type.Cast;

import java.io.File;
import java.util.EnumSet;
import java.util.Map;
import java.util.Stack;

public abstract class V2AbstractInterpreter extends BackupSetXmlAbstractInterpreter {

	public V2AbstractInterpreter(InterpreterFactory factory, String name, NodeFlag... attribs) {
		super(factory, name, attribs);
	}

	/**
	 * An unchecked entry yields no flags whatever "excluded" says. A checked one yields EXCLUDED
	 * or INCLUDED, always with PERSISTENT.
	 */
	protected EnumSet<NodeFlag> getAttributes(Map<String, String> props) {
		EnumSet<NodeFlag> result = EnumSet.noneOf(NodeFlag.class);
		if (Cast.toBoolean(props.get("checked"))) {
			if (Cast.toBoolean(props.get("excluded"))) {
				result.add(NodeFlag.EXCLUDED);
				result.add(NodeFlag.PERSISTENT);
			} else {
				result.add(NodeFlag.INCLUDED);
				result.add(NodeFlag.PERSISTENT);
			}
		}
		return result;
	}

	/**
	 * The path is made absolute first, so a relative File resolves against the working directory.
	 * For example C:\data\a.txt becomes C:/data/a.txt. A path without backslashes is returned as
	 * is.
	 */
	protected final String normalizedPath(File file) {
		String path = file.getAbsolutePath();
		if (path == null) {
			throw new IllegalStateException("null path encountered");
		}
		if (path.indexOf('\\') < 0) {
			return path;
		}
		char[] result = path.toCharArray();
		for (int i = 0; i < result.length; i++) {
			if (result[i] == '\\') {
				result[i] = '/';
			}
		}
		return new String(result);
	}

	protected final String normalizedPath(String path) {
		if (path == null) {
			throw new IllegalStateException("null path encountered");
		}
		if (path.indexOf('\\') < 0) {
			return path;
		}
		char[] result = path.toCharArray();
		for (int i = 0; i < result.length; i++) {
			if (result[i] == '\\') {
				result[i] = '/';
			}
		}
		return new String(result);
	}

	/**
	 * Drops one trailing slash from each side, but keeps a bare "/". Matches case-insensitively
	 * where the OS does. Each unmatched level pushes its folder name and recurses on the parent;
	 * running out of parents throws. For example nodePath C:/data with folder C:/data/x/y pushes
	 * "y", then "x", and returns C:/data.
	 */
	protected final File findCommonParentFolder(String nodePath, File folder, Stack<String> stack) {
		// remove trailing slash
		if (nodePath.endsWith("/") && (nodePath.length() > 1)) {
			nodePath = nodePath.substring(0, nodePath.length() - 1);
		}
		String folderPath = normalizedPath(folder);
		if (folderPath.endsWith("/") && (folderPath.length() > 1)) {
			folderPath = folderPath.substring(0, folderPath.length() - 1);
		}
		if (OperatingSystem.isCaseSensitive()) {
			if (folderPath.equals(nodePath)) {
				return folder;
			}
		} else {
			if (folderPath.equalsIgnoreCase(nodePath)) {
				return folder;
			}
		}
		File parent = folder.getParentFile();
		if (parent == null) {
			throw new IllegalStateException("Common parent folder not found");
		}
		stack.push(folder.getName());
		return findCommonParentFolder(nodePath, parent, stack);
	}

	/**
	 * Pops top first, so it walks downward from the common parent. Continuing the example, it
	 * finds or creates "x" under the node, then "y" under "x", and returns "y".
	 */
	private final SelectionNode findOrAddChildNode(SelectionNode node, Stack<String> subfolders) {
		int count = subfolders.size();
		NodeFactory factory = NodeFactory.getInstance();
		for (int i = 0; i < count; i++) {
			String subfolder = subfolders.pop();
			SelectionNode child = node.findChild(subfolder);
			if (child == null) {
				child = factory.createFileSystemNode(node, subfolder);
				node.addChildren(new SelectionNode[] { child });
			}
			node = child;
		}
		return node;
	}

	protected final SelectionNode findChildNode(SelectionNode node, File folder) {
		String nodePath = normalizedPath(node.getQualifiedName());
		Stack<String> subfolders = new Stack();
		findCommonParentFolder(nodePath, folder, subfolders);
		return findOrAddChildNode(node, subfolders);
	}

	/**
	 * Climbs from leaf until the current node's parent is the given parent, and returns that
	 * direct child. It throws if leaf is null or is the parent itself, or if the parent is not an
	 * ancestor.
	 */
	protected final SelectionNode findSubTreeRootNode(SelectionNode parent, SelectionNode leaf) {
		SelectionNode result = leaf;
		if ((result == null) || (result == parent)) {
			throw new IllegalStateException("Leaf is equal to parent");
		}
		while ((result != null) && (result.getParent() != parent)) {
			result = result.getParent();
		}
		if (result == null) {
			throw new IllegalStateException("Sub tree root node not found");
		}
		return result;
	}
}
