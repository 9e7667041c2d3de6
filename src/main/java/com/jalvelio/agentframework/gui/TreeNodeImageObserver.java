/*
 * Repaints only the row of one tree node each time its image reports a new frame or completion.
 */
package com.jalvelio.agentframework.gui;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/** Redraws a tree node's row whenever its (animated) icon has a new frame. */
public class TreeNodeImageObserver implements ImageObserver {

	private final JTree tree;
	private final Object node;

	public TreeNodeImageObserver(JTree tree, Object node) {
		this.tree = tree;
		this.node = node;
	}

	@Override
	public boolean imageUpdate(Image image, int flags, int x, int y, int width, int height) {
		if ((flags & (FRAMEBITS | ALLBITS)) != 0 && node instanceof DefaultMutableTreeNode) {
			Rectangle bounds = tree.getPathBounds(new TreePath(((DefaultMutableTreeNode) node).getPath()));
			// Null when the node's row is not shown, e.g. under a collapsed parent.
			if (bounds != null) {
				tree.repaint(bounds);
			}
		}
		// Returning false after a complete image or an abort ends further updates, while frame
		// updates keep them coming.
		return (flags & (ALLBITS | ABORT)) == 0;
	}
}
