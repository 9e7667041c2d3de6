/*
 * A submenu for one filter, with Select, Exclude and Deselect items that track a single tri-state
 * SelectionMode. Each item's action first updates the icon and checkmarks through setState, then
 * calls applyState. applyState queues a background task on the panel that hands the rule and state
 * to the SelectionRuleListener. The target is the panel's selected node, or else each folder,
 * volume or network node among the given nodes. Equality and hashing go through MenuUtils, using
 * the menu text, which is the rule name.
 */
package com.jalvelio.agentconsole.backup;

import com.jalvelio.agentframework.rez.AppImage;
import com.jalvelio.agentframework.rez.ImageCache;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionMode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SelectionRuleListener;
import com.jalvelio.agentframework.util.Shortcuts;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class FilterSelectMenu extends JMenu {

	private final SelectionRule rule;
	private final BackupTreeNode[] nodes;
	private final JCheckBoxMenuItem includeCheck;
	private final JCheckBoxMenuItem excludeCheck;
	private final JMenuItem deselectItem;
	private final boolean allowInclude;
	private final boolean allowExclude;
	private final BackupSelectionPanel backupSelectionPanel;
	private final SelectionRuleListener selectionRuleListener;
	private SelectionMode state = SelectionMode.NOT_APPLICABLE;

	public FilterSelectMenu(final BackupSelectionPanel backupSelectionPanel,
			final SelectionRuleListener selectionRuleListener, JMenu parent,
			SelectionRule rule, boolean enableInclude, boolean enableExclude,
			BackupTreeNode... nodes) {
		super(rule.getName());
		this.backupSelectionPanel = backupSelectionPanel;
		this.selectionRuleListener = selectionRuleListener;
		this.rule = rule;
		// Null varargs become an empty array, so applyState falls back to the panel's selected
		// node.
		this.nodes = (nodes != null ? nodes : new BackupTreeNode[] {});
		// The action fields are declared further down but are already set here. Instance field
		// initializers run before the constructor body, whatever their position in the source.
		this.includeCheck = new JCheckBoxMenuItem(includeAction);
		this.excludeCheck = new JCheckBoxMenuItem(excludeAction);
		this.deselectItem = new JMenuItem(deselectAction);
		this.allowInclude = enableInclude;
		this.allowExclude = enableExclude;

		// Default icon for this filter
		this.setIcon(ImageCache.getIcon(AppImage.FILE));

		// The menu registers itself in the parent's popup, so the caller does not add it.
		JPopupMenu popup = parent.getPopupMenu();
		popup.add(this);

		add(includeCheck);
		add(excludeCheck);
		add(deselectItem);

		includeCheck.setEnabled(allowInclude);
		excludeCheck.setEnabled(allowExclude);

		// The submenu is disabled only when both include and exclude are disallowed. With either
		// one allowed, Deselect stays reachable.
		if (!allowExclude && !allowInclude) {
			this.setEnabled(false);
		}
	}

	public SelectionMode getState() {
		return (state != null ? state : SelectionMode.NOT_APPLICABLE);
	}

	public void setState(SelectionMode state) {
		this.state = (state != null ? state : SelectionMode.NOT_APPLICABLE);

		// Each case sets the icon and leaves at most one checkbox selected. Deselect is enabled
		// only while include or exclude is active.
		switch (this.state) {
		case INCLUDE:
			this.setIcon(Selection.INCLUDED_BY_USER.getInclusionIcon());
			includeCheck.setSelected(true);
			excludeCheck.setSelected(false);
			deselectItem.setEnabled(true);
			break;
		case EXCLUDE:
			this.setIcon(Selection.EXCLUDED_BY_USER.getInclusionIcon());
			includeCheck.setSelected(false);
			excludeCheck.setSelected(true);
			deselectItem.setEnabled(true);
			break;
		case NOT_APPLICABLE:
			this.setIcon(ImageCache.getIcon(AppImage.FILE));
			includeCheck.setSelected(false);
			excludeCheck.setSelected(false);
			deselectItem.setEnabled(false);
			break;
		}
	}

	public void applyState() {
		backupSelectionPanel.queueBackgroundTask(new Runnable() {
			public void run() {
				// The node choice and getState() are evaluated when the queued task runs, so a
				// later toggle made before then sends the newer state.
				if ((nodes == null) || (nodes.length == 0)) {
					selectionRuleListener.applySelectionRule(
							backupSelectionPanel.getSelectedBackupTreeNode(),
							rule, getState());
				} else {
					for (BackupTreeNode node : nodes) {
						// Only folder, volume and network nodes receive the rule; other node types
						// in the array are skipped.
						if (node.getNodeType() == BackupTreeNodeType.FOLDER
								|| node.getNodeType() == BackupTreeNodeType.VOLUME
								|| node.getNodeType() == BackupTreeNodeType.NETWORK) {
							selectionRuleListener.applySelectionRule(node,
									rule, getState());
						}
					}
				}

			}
		});
	}

	@Override
	public int hashCode() {
		return MenuUtils.getHashCode(this);
	}

	@Override
	public boolean equals(Object ref) {
		return MenuUtils.isEqual(this, ref);
	}

	private final Action includeAction = new AbstractAction(
			Shortcuts.$S("Select")) {
		public void actionPerformed(ActionEvent evt) {
			// Clicking Select on an already included filter turns it back to NOT_APPLICABLE, and
			// that state is then applied like any other.
			if (getState() != SelectionMode.INCLUDE) {
				setState(SelectionMode.INCLUDE);
			} else {
				setState(SelectionMode.NOT_APPLICABLE);
			}
			applyState();
		}
	};

	private final Action excludeAction = new AbstractAction(
			Shortcuts.$S("Exclude")) {
		public void actionPerformed(ActionEvent evt) {
			if (getState() != SelectionMode.EXCLUDE) {
				setState(SelectionMode.EXCLUDE);
			} else {
				setState(SelectionMode.NOT_APPLICABLE);
			}
			applyState();
		}
	};

	private final Action deselectAction = new AbstractAction(
			Shortcuts.$S("Deselect")) {
		public void actionPerformed(ActionEvent evt) {
			setState(SelectionMode.NOT_APPLICABLE);
			applyState();
		}
	};
}
