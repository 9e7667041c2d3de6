/*
 * Action whose label comes from $S and which hands management of additional backup sets to the
 * selection panel. With no panel it does nothing; any exception is logged and not rethrown.
 */
package com.jalvelio.agentconsole.main.actions;

import com.jalvelio.agentconsole.backupset.BackupSetSelectionPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.apache.log4j.Logger;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

public class AdditionBackupSetsAction extends AbstractAction {
    private static final Logger log = Logger.getLogger(AdditionBackupSetsAction.class);

    private BackupSetSelectionPanel backupSetSelectionPanel;

    public AdditionBackupSetsAction(final BackupSetSelectionPanel backupSetSelectionPanel) {
        super($S("B_5_Additional_backup_sets_manage"));
        this.backupSetSelectionPanel = backupSetSelectionPanel;
    }

    public void actionPerformed(ActionEvent event) {
        if (backupSetSelectionPanel == null) return;

        try {
            backupSetSelectionPanel.performManageAction(event);
        } catch (Exception e) {
            log.error("Exception", e);
        }
    }
}
