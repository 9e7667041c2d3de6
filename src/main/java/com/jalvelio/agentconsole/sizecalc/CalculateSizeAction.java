/*
 * Brings the first tab forward, opens CalcSizeDialog for the active backup set, and then fully
 * refreshes the backup selection panel. Any exception while looking up the services, building or
 * showing the dialog, or refreshing is logged and shown to the user in an error message box.
 */
package com.jalvelio.agentconsole.sizecalc;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentconsole.backup.DetailTableRefreshAction;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;

/**
 * Action to open the Calculate Size dialog.
 */
public class CalculateSizeAction extends AbstractAction {
    private static final Logger log = Logger       .getLogger(CalculateSizeAction.class);
    private static final long serialVersionUID = 8959919826503459397L;
    private final JFrame parent;
    private final JTabbedPane tabbedPane;
    private final BackupSelectionPanel backupSelectionPanel;

    public CalculateSizeAction(final JFrame parent, final JTabbedPane tabbedPane,
            final BackupSelectionPanel backupSelectionPanel) {
        super(Shortcuts.$S("Calculate_Size"));
        this.parent = parent;
        this.tabbedPane = tabbedPane;
        this.backupSelectionPanel = backupSelectionPanel;
    }

    @Override
    public void actionPerformed(final ActionEvent ae) {
        // switch to the first tab
        if (this.tabbedPane.getSelectedIndex() != 0) {
            this.tabbedPane.setSelectedIndex(0);
        }
        try {
            // The service and user settings are looked up on every click, so the dialog always
            // sees the current active backup set.
            final SelectionTreeI service = Manager.getInstance().getCoreFactory().getBackupTreeService();
            final UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings();
            final BackupSetId backupSet = service.getActiveBackupSetID();
            final CalcSizeDialog cd = new CalcSizeDialog(this.parent, userSettings, backupSet);
            // If the dialog is modal, setVisible blocks until it closes, so the refresh below sees
            // any selection changes made inside it.
            cd.setVisible(true);
            // Runs only when the dialog was created and shown without an exception.
            this.backupSelectionPanel.refresh(DetailTableRefreshAction.CompleteRefresh);
        } catch (final Exception e) {
            log.error("Error showing size dialog", e);
            JOptionPane.showMessageDialog(this.parent, e.getMessage(), Shortcuts.$S("Error"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
