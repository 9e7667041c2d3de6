/*
 * Builds the Filters submenu: items for the create and edit filter actions, a separator, then one
 * FilterSelectMenu for each named filter. Each entry's starting state comes from the applied
 * filter with the same name. The include and exclude permissions and the target nodes pass
 * unchanged to every entry.
 */
package com.jalvelio.agentconsole.backup;

import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionMode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SelectionRuleListener;
import com.jalvelio.agentframework.util.Shortcuts;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

class FilterMenu extends JMenu {

	public FilterMenu(final BackupSelectionPanel backupSelectionPanel,
			final AbstractAction createFilter,
			final AbstractAction editFilter,
			final SelectionRuleListener selectionRuleListener,
			List<SelectionRule> namedFilters, boolean allowInclude,
			boolean allowExclude, Map<String, SelectionRule> appliedFilters,
			BackupTreeNode... nodes) {
		super(Shortcuts.$S("J_F_S_Filters"));

		// Create option and add menu item
		add(new JMenuItem(createFilter));

		add(new JMenuItem(editFilter));

		addSeparator();

		for (SelectionRule rule : namedFilters) {
			// The entry is not added here with add; FilterSelectMenu's constructor puts itself
			// into this menu's popup.
			FilterSelectMenu fmitem = new FilterSelectMenu(backupSelectionPanel,
					selectionRuleListener, this, rule, allowInclude,
					allowExclude, nodes);
			SelectionRule appliedRule = appliedFilters.get(rule.getName());
			// INCLUDED takes precedence over EXCLUDED. No applied rule, null flags or neither flag
			// all give NOT_APPLICABLE.
			Set<NodeFlag> flags = (appliedRule != null ? appliedRule
					.getSelectionFlags() : null);
			if (flags != null) {
				if (flags.contains(NodeFlag.INCLUDED)) {
					fmitem.setState(SelectionMode.INCLUDE);
				} else if (flags.contains(NodeFlag.EXCLUDED)) {
					fmitem.setState(SelectionMode.EXCLUDE);
				} else {
					fmitem.setState(SelectionMode.NOT_APPLICABLE);
				}
			} else {
				fmitem.setState(SelectionMode.NOT_APPLICABLE);
			}
		}
	}
}
