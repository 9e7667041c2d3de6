/*
 * Swing action that, after a warning confirmation, runs the account wizard and then pushes the
 * result into the main window. The static saveWizardModel copies the model's registration flag
 * into the main window and fully refreshes the backup panel.
 */
package com.jalvelio.agentconsole.main.actions;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentconsole.backup.DetailTableRefreshAction;
import com.jalvelio.agentconsole.main.MainWindow;
import com.jalvelio.agentconsole.wizard.WizardDialogFactory;
import com.jalvelio.agentconsole.wizard.account.model.AccountSummaryModel;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentframework.wizard.WizardDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

public class AccountWizardAction extends AbstractAction {
    private static final Logger log = Logger.getLogger(AccountWizardAction.class);

    private final JFrame parent;
    private final MainWindow mainWindow;
    private final BackupSelectionPanel backupPanel;

    public AccountWizardAction(final JFrame parent, final MainWindow mainWindow, final BackupSelectionPanel backupPanel) {
        super(Shortcuts.$S("ACCOUNT_WIZARD"));
        this.parent = parent;
        this.mainWindow = mainWindow;
        this.backupPanel = backupPanel;
    }

    /**
     * Cancel is option 0 and the default, so only a click on the run button (index 1) returns
     * true; closing the dialog gives CLOSED_OPTION (-1) and counts as cancel.
     */
    private boolean confirm()
    {
        Object[] options = { $S("Cancel"), $S("B_5_RUN_ACCOUNT_WIZARD") };

        int result = JOptionPane.showOptionDialog(parent,
            $S("B_5_ACCOUNT_CHANGE_WARN"),
            $S("Please_confirm"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
            null,
            options,
            options[0]);

        return (result == 1);
    }

    public static void saveWizardModel(final MainWindow mainWindow, final BackupSelectionPanel backupPanel, final AccountSummaryModel accountSummaryModel) {
        // If reading the flag from the model throws, the error is logged and the window is marked
        // registered.
        boolean registered = true;

        try { registered = accountSummaryModel.isRegistered(); }
        catch (Exception ew) { log.error("Failed to retrieve 'registered' data from wizard", ew); }

        mainWindow.setRegistered(registered);

        // A null panel is allowed and just skips the refresh.
        if (backupPanel != null) backupPanel.refresh(DetailTableRefreshAction.CompleteRefresh);
    }

    public void actionPerformed(ActionEvent e) {
        if (!confirm()) return;

        WizardDialog wizard = WizardDialogFactory.createAccountWizard(parent);
        wizard.setLocationRelativeTo(parent);
        wizard.setVisible(true);

        // The model is read back after the wizard is shown; a missing model or one not marked
        // completed leaves the window and panel unchanged.
        AccountSummaryModel accountSummaryModel = (AccountSummaryModel) wizard.getDataModel(AccountSummaryModel.class);
        if (accountSummaryModel != null && accountSummaryModel.isCompleted()) {
            saveWizardModel(mainWindow, backupPanel, accountSummaryModel);
        }
    }
}
