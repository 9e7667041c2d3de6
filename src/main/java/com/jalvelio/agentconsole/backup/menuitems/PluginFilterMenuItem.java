/*
 * Menu entry that applies one selection rule to whichever backup tree node is selected when it is
 * clicked. The constructor labels the item with the rule's name and registers the item as its own
 * action listener. Each click then runs actionPerformed, which asks the panel for the selected
 * node at that moment. It hands that node, the rule and the item's getState() value to the
 * selection rule listener. Equality and hashing are both routed through MenuUtils.
 */
package com.jalvelio.agentconsole.backup.menuitems;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentconsole.backup.MenuUtils;
import com.jalvelio.agentframework.gui.backupselectiontree.JSelectMenuItem;
import com.jalvelio.agentframework.selection.BackupTreeNode;
import com.jalvelio.agentframework.selection.SelectionMode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SelectionRuleListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu item for filter rules
 */
public class PluginFilterMenuItem extends JSelectMenuItem implements ActionListener, PluginMenuItem {

    private final BackupSelectionPanel backupSelectionPanel;
    private final SelectionRuleListener selectionRuleListener;
    private final SelectionRule rule;

    /**
     * Constructor
     *
     * @param backupSelectionPanel
     * @param selectionRuleListener
     * @param rule
     */
    public PluginFilterMenuItem(BackupSelectionPanel backupSelectionPanel,
            SelectionRuleListener selectionRuleListener, SelectionRule rule)
    {
        // The rule must be non-null, because its name is read here as the label before any field
        // is assigned.
        super(rule.getName());
        this.backupSelectionPanel = backupSelectionPanel;
        this.selectionRuleListener = selectionRuleListener;
        this.rule = rule;
        addActionListener(this);
    }

    public SelectionRule getRule() { return rule; }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
     * ) applies the rule to the selected tree node using the current state
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The node is looked up on every click rather than stored, so the rule always follows the
        // current tree selection.
        BackupTreeNode node = backupSelectionPanel.getSelectedBackupTreeNode();
        selectionRuleListener.applySelectionRule(node, rule, getState());
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return MenuUtils.getHashCode(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object ref) {
        return MenuUtils.isEqual(this, ref);
    }
}
