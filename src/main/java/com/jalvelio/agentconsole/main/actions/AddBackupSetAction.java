/*
 * Action whose label comes from $S and which hands creation of a new backup set to the selection
 * panel. With no panel it does nothing, and any exception is logged instead of reaching the event
 * dispatch thread.
 */
package com.jalvelio.agentconsole.main.actions;

import com.jalvelio.agentconsole.backupset.BackupSetSelectionPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.apache.log4j.Logger;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

public class AddBackupSetAction extends AbstractAction {
    private static final Logger log = Logger.getLogger(AddBackupSetAction.class);

    private final BackupSetSelectionPanel backupSetSelectionPanel;

    public AddBackupSetAction(final BackupSetSelectionPanel backupSetSelectionPanel) {
        super($S("B_5_Additional_backup_sets_add"));
        this.backupSetSelectionPanel = backupSetSelectionPanel;
    }

    public void actionPerformed(ActionEvent event) {
        if (backupSetSelectionPanel == null) return;

        try {
            backupSetSelectionPanel.performCreateAction(event);
        } catch (Exception e) {
            log.error("Failed to add backup set.", e);
        }
    }
}
