/*
 * Runs the setup wizard and saves whichever parts the user completed. A backup wizard model is
 * built first, and if that returns null the action stops. After the wizard returns, a completed
 * account model is saved through AccountWizardAction and a completed backup model through
 * BackupWizardAction. Only a completed account part changes the main window's banner.
 */
package com.jalvelio.agentconsole.main.actions;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentconsole.main.MainWindow;
import com.jalvelio.agentconsole.wizard.WizardDialogFactory;
import com.jalvelio.agentconsole.wizard.account.model.AccountSummaryModel;
import com.jalvelio.agentconsole.wizard.backup.model.BackupWizardModel;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentframework.wizard.WizardDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

import org.apache.log4j.Logger;

public class SetupWizardAction extends AbstractAction
{
    private static final Logger log = Logger.getLogger(SetupWizardAction.class);
    private final JFrame parent;
    private final MainWindow mainWindow;
    private final BackupSelectionPanel backupPanel;

    public SetupWizardAction(final JFrame parent, final MainWindow mainWindow, final BackupSelectionPanel backupPanel)
    {
        super(Shortcuts.$S("SETUP_WIZARD"));
        this.parent = parent;
        this.mainWindow = mainWindow;
        this.backupPanel = backupPanel;
    }

    public void actionPerformed(final ActionEvent e)
    {
        log.debug("Show setup wizard");

        final BackupWizardModel backupWizardModel = BackupWizardAction.createBackupWizardModel(parent);
        // With no backup model, no wizard is shown.
        if (backupWizardModel == null)
            return;

        final WizardDialog wizard = WizardDialogFactory.createSetupWizard(parent, backupWizardModel);
        wizard.setLocationRelativeTo(parent);
        // The lines below read the wizard's results once setVisible returns.
        wizard.setVisible(true);

        // The account model may be absent from the wizard, hence the null checks below.
        final AccountSummaryModel accountSummaryModel = (AccountSummaryModel) wizard.getDataModel(AccountSummaryModel.class);

        if (accountSummaryModel != null)
        {
            if (accountSummaryModel.isCompleted())
                AccountWizardAction.saveWizardModel(mainWindow, backupPanel, accountSummaryModel);
        }

        // Each model is saved on its own terms: a finished backup part is kept even when the
        // account part was not completed.
        if (backupWizardModel.isCompleted())
            BackupWizardAction.saveWizardModel(parent, null, backupWizardModel);

        // Example: a registered user with adverts off has the banner removed. An unregistered
        // user, or any user with adverts on, gets the backpage banner.
        if (accountSummaryModel != null && accountSummaryModel.isCompleted())
        {
            //need to either add or remove the banner from the main panel
            if (mainWindow.isRegistered() && !Manager.getInstance().getCoreFactory().isDisplayAdvert())
                mainWindow.removeBanner();
            else
                mainWindow.addBanner("file:backpage.html");
        }
    }
}
