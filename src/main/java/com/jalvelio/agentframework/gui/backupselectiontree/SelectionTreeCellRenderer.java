/*
 * Chooses the icon for each cell of the backup selection tree and leaves text and colours to the
 * default renderer. The icon comes from a four-entry table picked by the item's kind (iconsOf) and
 * indexed by its selection state (state). Loading nodes and computer nodes get fixed icons
 * instead.
 */
package com.jalvelio.agentframework.gui.backupselectiontree;

import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.rez.ImageCache;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.agentframework.selection.Selectable;
import com.jalvelio.agentframework.selection.SelectionFlagSet;

import java.awt.Component;
import java.io.File;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws a node of the backup selection tree (a backup tree node or a file) with the icon of its kind in its
 * selection state: included, excluded, partly included, or not selected.
 */
public class SelectionTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	/** Icons by kind: not selected, included, excluded, partly included. */
	private static final AppImage[] DISKS = { AppImage.DISK, AppImage.INCLUDED_DISK, AppImage.EXCLUDED_DISK, AppImage.SOME_SELECTED_DISK };
	/**
	 * Each table lists its four icons in the order of the indexes that state returns, so the
	 * tables and that method must change together.
	 */
	private static final AppImage[] FOLDERS = { AppImage.FOLDER, AppImage.INCLUDED_FOLDER, AppImage.EXCLUDED_FOLDER, AppImage.SOME_SELECTED };
	private static final AppImage[] FILES = { AppImage.FILE, AppImage.INCLUDED_FILE, AppImage.EXCLUDED_FILE, AppImage.INCLUDED_EXCLUDED };
	private static final AppImage[] PLUGINS = { AppImage.PLUGIN_DESELECTED, AppImage.PLUGIN_INCLUDED, AppImage.PLUGIN_EXCLUDED,
			AppImage.PLUGIN_INCLUDED_EXCLUDED };

	/**
	 * Every cell copies this tree's enabled state; the tree passed to each call is not used for
	 * that.
	 */
	private final JTree tree;

	public SelectionTreeCellRenderer(JTree tree) {
		this.tree = tree;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree jtree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		// Runs first so that the text and icon it sets can be overridden below.
		super.getTreeCellRendererComponent(jtree, value, selected, expanded, leaf, row, hasFocus);
		Object item = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : value;
		AppImage image;
		// A node still loading shows the loading icon whatever its kind or selection.
		if (item instanceof BackupTreeNode && ((BackupTreeNode) item).isLoading()) {
			image = AppImage.LOADING;
		} else if (item instanceof BackupTreeNode && ((BackupTreeNode) item).getNodeType() == BackupTreeNodeType.COMPUTER) {
			image = AppImage.SERVER;
		} else {
			image = iconsOf(item)[state(item)];
		}
		if (item instanceof File) {
			// A root such as "/" has an empty name, so its whole path is shown instead.
			setText(((File) item).getName().isEmpty() ? ((File) item).getPath() : ((File) item).getName());
		}
		setIcon(ImageCache.getIcon(image));
		setEnabled(tree.isEnabled());
		return this;
	}

	private static AppImage[] iconsOf(Object item) {
		if (item instanceof File) {
			// A file with no parent is drawn as a volume. isFile asks the disk, so a path that is
			// missing or is not a plain file shows as a folder.
			return ((File) item).getParentFile() == null ? DISKS : ((File) item).isFile() ? FILES : FOLDERS;
		}
		if (!(item instanceof BackupTreeNode)) {
			return FOLDERS;
		}
		switch (((BackupTreeNode) item).getNodeType()) {
		case VOLUME:
		case NETWORK:
			return DISKS;
		case FILE:
			return FILES;
		case PLUGIN:
		case PLUGIN_NODE:
		case PLUGIN_ITEM:
			return PLUGINS;
		default:
			return FOLDERS;
		}
	}

	/** 0 not selected, 1 included, 2 excluded, 3 partly included. */
	private static int state(Object item) {
		SelectionFlagSet selection = item instanceof Selectable ? ((Selectable) item).getSelectionFlagSets() : null;
		if (selection == null) {
			return 0;
		}
		// Exclusion wins over inclusion, and full inclusion wins over partial inclusion. A set
		// that is both excluded and included gives 2; one that is only partly included gives 3.
		return selection.isExcluded() ? 2 : selection.isIncluded() ? 1 : selection.hasSomeIncluded() ? 3 : 0;
	}
}
