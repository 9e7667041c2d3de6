/*
 * Picks a renderer for each tree cell by the type of the node's user object and lets it draw the
 * cell. When no registered type matches, a plain default renderer draws it.
 */
package com.jalvelio.agentframework.gui.backupselectiontree;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/** Draws each tree node with the renderer registered for the type of its user object (a default one otherwise). */
public class DynamicTreeCellRenderer implements TreeCellRenderer {

	/**
	 * Kept in registration order and the first matching type wins, so a subtype must be registered
	 * before its supertype.
	 */
	private final Map<Class<?>, TreeCellRenderer> renderers = new LinkedHashMap<Class<?>, TreeCellRenderer>();
	private final DefaultTreeCellRenderer fallback = new DefaultTreeCellRenderer();

	public void registerRenderer(Class<?> type, TreeCellRenderer renderer) {
		// Registering a type again replaces its renderer but keeps the type's first position.
		renderers.put(type, renderer);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		Object item = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : value;
		TreeCellRenderer renderer = fallback;
		for (Map.Entry<Class<?>, TreeCellRenderer> entry : renderers.entrySet()) {
			if (entry.getKey().isInstance(item)) {
				renderer = entry.getValue();
				break;
			}
		}
		// The chosen renderer gets the original node, not the unwrapped user object.
		return renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
	}
}
