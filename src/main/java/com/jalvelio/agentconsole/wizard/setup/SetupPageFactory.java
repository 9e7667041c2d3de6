/*
 * Chains two wizards into one setup flow: the account factory supplies the first pages, the backup
 * factory the next ones, and a SetupResultPage closes the run. Every decision depends on the size
 * of the path of pages shown so far, compared with the two factories' page counts. Parent, cancel
 * and finish calls are forwarded to both factories.
 */
package com.jalvelio.agentconsole.wizard.setup;

import com.jalvelio.agentconsole.wizard.account.AccountWizardPageFactory;
import com.jalvelio.agentconsole.wizard.account.CancelAccountWizardAction;
import com.jalvelio.agentconsole.wizard.backup.BackupWizardPageFactory;
import com.jalvelio.agentconsole.wizard.backup.CancelBackupWizardAction;
import com.jalvelio.agentconsole.wizard.setup.page.SetupResultPage;
import com.jalvelio.agentframework.wizard.PageFactory;
import com.jalvelio.agentframework.wizard.WizardPage;

import java.awt.Component;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;

public class SetupPageFactory implements PageFactory {

	private final AccountWizardPageFactory accountPageFactory;
	private final BackupWizardPageFactory backupPageFactory;

	public SetupPageFactory(AccountWizardPageFactory accountPageFactory,
			BackupWizardPageFactory backupPageFactory) {
		this.accountPageFactory = accountPageFactory;
		this.backupPageFactory = backupPageFactory;
	}

	public void setParent(Component parent) {
		accountPageFactory.setParent(parent);
		backupPageFactory.setParent(parent);
	}

	
	/**
	 * True only once the path holds more pages than both factories together, which is after the
	 * result page; e.g. with 3 account and 2 backup pages, sizes 0 to 5 give false and 6 gives
	 * true.
	 */
	public boolean isLastPage(List<WizardPage> path) {
		if (path.size() <= getPageCount()) {
			return false;
		}
		return true;
	}

	public int getPageCount() {
		return accountPageFactory.getPageCount() + backupPageFactory.getPageCount();
	}
	public WizardPage createNextPage(List<WizardPage> path) {
		if (path.size() < accountPageFactory.getPageCount()) {
			return accountPageFactory.createNextPage(path);
		} else if (path.size() < getPageCount()) {
			// The backup factory sees only its own pages: with 3 account pages and a path of 4, it
			// gets a sublist holding just the fourth page, as if its wizard ran alone.
			List<WizardPage> backupWizardPages = path.subList(accountPageFactory.getPageCount(), path.size());
			return backupPageFactory.createNextPage(backupWizardPages);
		} else {
			return new SetupResultPage();
		}
	}

	
	public Action getCancelAction(JComponent parent, Action defaultAction,
			List<WizardPage> path) {
		if (isLastPage(path)) {
			return defaultAction;
		}
		// A path exactly as long as the account page count still gets the account cancel action,
		// so the switch happens only once a backup page is in the path.
		if (path.size() <= accountPageFactory.getPageCount()) {
			return new CancelAccountWizardAction(parent, defaultAction);
		} else {
			return new CancelBackupWizardAction(parent, defaultAction);
		}
	}

	
	public void canceled(List<WizardPage> path) {
		// Both factories receive the full path, not the sliced view used in createNextPage.
		accountPageFactory.canceled(path);
		backupPageFactory.canceled(path);
	}

	
	public void finished(List<WizardPage> path) {
		accountPageFactory.finished(path);
		backupPageFactory.finished(path);
	}
}
