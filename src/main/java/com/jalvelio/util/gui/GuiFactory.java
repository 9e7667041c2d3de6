package com.jalvelio.util.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/** The program's common borders, panels and controls. */
public final class GuiFactory {

	private GuiFactory() {
	}

	/** A titled etched border with some space inside. */
	public static Border createCommonBorder(String title) {
		return BorderFactory.createCompoundBorder(createTitledBorder(title), BorderFactory.createEmptyBorder(2, 5, 5, 5));
	}

	public static Border createTitledBorder(String title) {
		return BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title);
	}

	public static Border createEmptyBorder() {
		return BorderFactory.createEmptyBorder(5, 5, 5, 5);
	}

	public static JPanel createEtchedPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEtchedBorder());
		return panel;
	}

	/** A tree of folders: single selection, root handles, no root shown. */
	public static JTree createDirTree(DefaultTreeModel model) {
		JTree tree = new JTree(model);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setShowsRootHandles(true);
		tree.setLargeModel(true);
		return tree;
	}

	/** Selects the whole text when the field gets the focus. */
	public static void setupTextField(final JTextComponent field) {
		field.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent e) {
				field.selectAll();
			}
		});
	}
}
