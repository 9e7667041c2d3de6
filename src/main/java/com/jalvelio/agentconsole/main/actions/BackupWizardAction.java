/*
 * Action that runs the backup wizard on a freshly created model and, if the wizard finishes, saves
 * the model into the user settings and fully refreshes the backup panel. Its static helpers let
 * model creation and saving be used without the action.
 */
package com.jalvelio.agentconsole.main.actions;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentconsole.backup.DetailTableRefreshAction;
import com.jalvelio.agentconsole.wizard.WizardDialogFactory;
import com.jalvelio.agentconsole.wizard.backup.model.BackupWizardModel;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentframework.wizard.WizardDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

public class BackupWizardAction extends AbstractAction {
    private static final Logger log = Logger.getLogger(BackupWizardAction.class);

    private final JFrame parent;
    private final BackupSelectionPanel backupPanel;

    public BackupWizardAction(final JFrame parent, final BackupSelectionPanel backupPanel) {
        super(Shortcuts.$S("BACKUP_WIZARD"));
        this.parent = parent;
        this.backupPanel = backupPanel;

        // Decided once at construction; the action stays disabled if the wizard model is empty,
        // and this is not re-evaluated later.
        this.setEnabled(!BackupWizardModel.isEmpty());
    }

    /**
     * On failure the user sees an error dialog and null is returned, which callers must check.
     */
    static public BackupWizardModel createBackupWizardModel(JFrame parent) {
        try {
            return BackupWizardModel.create();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parent, $S("BACKUP_WIZARD_COULD_NOT_START"), $S("Fatal_Error"), JOptionPane.ERROR_MESSAGE);
            log.error("Could not create backup wizard model.", ex);
            return null;
        }
    }

    /**
     * The model writes into the shared settings object, which is then persisted. A failed save is
     * logged and reported, but the panel is still refreshed.
     */
    static public void saveWizardModel(final JFrame parent, final BackupSelectionPanel backupPanel, final BackupWizardModel model) {
        try {
            UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
            model.save(settings);
            settings.save();
        } catch (Exception ex) {
            log.error("Failed to save settings.", ex);
            JOptionPane.showMessageDialog(parent, $S("A_O_D_Unable_to_save_settings_check_service"), $S("Error"), JOptionPane.ERROR_MESSAGE);
        }
        if (backupPanel != null) backupPanel.refresh(DetailTableRefreshAction.CompleteRefresh);
    }

    public void actionPerformed(ActionEvent e) {
        BackupWizardModel model = createBackupWizardModel(parent);
        if (model == null) return;

        WizardDialog wizard = WizardDialogFactory.createBackupWizard(parent, model);
        wizard.setLocationRelativeTo(parent);
        wizard.setVisible(true);

        // Cancelling or closing the wizard leaves the settings untouched.
        if (model.isCompleted()) saveWizardModel(parent, backupPanel, model);
    }
}
