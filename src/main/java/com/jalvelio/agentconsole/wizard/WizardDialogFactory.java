/*
 * Builds the setup, backup and account wizard dialogs by pairing a resource key prefix with a page
 * factory. All three go through one helper that turns any construction failure into an error
 * dialog, a log entry and a null result. The setup wizard combines account pages, without a result
 * page, with backup pages.
 */
package com.jalvelio.agentconsole.wizard;

import com.jalvelio.agentconsole.wizard.account.AccountWizardPageFactory;
import com.jalvelio.agentconsole.wizard.backup.BackupWizardPageFactory;
import com.jalvelio.agentconsole.wizard.backup.model.BackupWizardModel;
import com.jalvelio.agentconsole.wizard.setup.SetupPageFactory;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.wizard.PageFactory;
import com.jalvelio.agentframework.wizard.WizardDialog;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class WizardDialogFactory
{
	private static final Logger log = Logger.getLogger(WizardDialogFactory.class);
	
	public static WizardDialog createSetupWizard(JFrame owner, BackupWizardModel backupWizardModel)
	{
		// The account factory gets false here, so no result page is appended and the backup pages
		// can follow the account pages.
		return createWizard(owner, "wizard.setup",  //$NON-NLS-1$
				new SetupPageFactory(new AccountWizardPageFactory(false), new BackupWizardPageFactory(backupWizardModel)));
	}
	
	public static WizardDialog createBackupWizard(JFrame owner, BackupWizardModel backupWizardModel)
	{
		return createWizard(owner, "wizard.backup",  //$NON-NLS-1$
				new BackupWizardPageFactory(backupWizardModel));
	}
	
	public static WizardDialog createAccountWizard(JFrame owner)
	{
		// True appends an AccountResultPage, which is what the account factory's isLastPage looks
		// for to end the wizard.
		return createWizard(owner, "wizard.account",  //$NON-NLS-1$
				new AccountWizardPageFactory(true));
	}
	
	private static WizardDialog createWizard(JFrame owner, String resourceKeyPrefix, PageFactory pageFactory)
	{
		// The bundle is fetched before the try so that the catch block can build its localized
		// error dialog.
		MessageBundle messages = AppLocale.getCurrent().getMainRes();
    	try
 		{
 			// Any Throwable from the dialog constructor, Errors included, is caught below, so
 			// callers must handle a null return.
 			return new WizardDialog(owner, resourceKeyPrefix, pageFactory);
 		}
 		catch (Throwable e)
 		{
 			JOptionPane.showMessageDialog(owner, messages.getString("WIZARDS_Could_Not_Start_Wizard"),  //$NON-NLS-1$
 					messages.getString("Fatal_Error"), JOptionPane.ERROR_MESSAGE);  //$NON-NLS-1$
 			
 			// The user sees the error dialog first, and the log then keeps the full stack trace.
 			log.error("Could not create wizard.", e);  //$NON-NLS-1$
 			return null;
 		}
	}	
}
