package com.jalvelio.agentservice.selections;

import com.jalvelio.util.file.AntPathMatcher;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class SelectionSearchTree {

	private final SelectionSearchTreeNode root;

	/**
	 * The separator is escaped so that "\" on Windows is a literal in the regex.
	 */
	private final Pattern pathComponentSplitPattern = Pattern.compile("\\" + File.separator);

	final AntPathMatcher matcher = new AntPathMatcher();

	public SelectionSearchTree(String pathToNode) {
		root = SelectionSearchTreeNode.buildFromBackupSet(pathToNode);
	}

	public void print() {
		this.root.print();
	}

	/**
	 * Splits a path separated by the platform file separator into its
	 * components.
	 * 
	 * @param path
	 *            Path to split.
	 * @return The components, where component [0] will be "/" for paths
	 *         starting at the root, or carry the UNC server prefix for
	 *         unc-paths.
	 */
	private String[] toPathComponents(String path) {
		String pathComponents[];
		// Example: "\\srv\share\a" gives prefix "\\srv\", and splitting "share\a" yields
		// ["\\srv\share", "a"].
		if (path.startsWith("\\\\")) {
			int i0 = path.indexOf('\\', 2) + 1;
			if (i0 > 0) {
				String prefix = path.substring(0, i0);
				pathComponents = pathComponentSplitPattern.split(path.substring(i0));
				pathComponents[0] = prefix + pathComponents[0];
			} else {
				pathComponents = new String[] { path };
			}
		} else {
			pathComponents = pathComponentSplitPattern.split(path, 0);
			/* NON-WINDOWS SPLIT HACK BEGINS */
			if (pathComponents[0].length() == 0) {
				pathComponents[0] = "/";
			}
			/* NON-WINDOWS SPLIT HACK ENDS */
		}
		return pathComponents;
	}

	/**
	 * Walks a first-child/next-sibling tree. The node passed on is null when a component matches
	 * no sibling, or the deepest match when the path runs past a leaf. trace lists the matched
	 * nodes.
	 */
	public NodeQuery node(String path) {
		String[] pathComponents = toPathComponents(path);
		SelectionSearchTreeNode n1 = this.root;
		SelectionSearchTreeNode n2 = this.root;

		List<SelectionSearchTreeNode> trace = new LinkedList<>();

		for (String pathElement : pathComponents) {
			if (n1 == null) {
				break;
			}
			do {
				if (pathElement.equals(n1.getPathElement())) {
					trace.add(n1);
					break;
				}
				n1 = n1.getNextSibling();
			} while (n1 != null);
			n2 = n1;
			if (n1 == null) {
				break;
			}
			n1 = n1.getLeftChild();
		}
		return new NodeQuery(n2, trace, matcher, pathComponents[pathComponents.length - 1]);
	}

}
