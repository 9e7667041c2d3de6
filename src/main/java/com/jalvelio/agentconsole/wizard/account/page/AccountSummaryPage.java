/*
 * Shows a read-only summary of the account settings, grouped into titled sections taken from the
 * model. While the page is visible, the wizard's Next button becomes a create or reconnect button.
 * Pressing it runs the account command. Only a zero result code stores the formatted quota limit,
 * the registration flag and a completed mark in the model, then advances the wizard. onExit
 * restores the default Next action.
 */
package com.jalvelio.agentconsole.wizard.account.page;

import static com.jalvelio.agentframework.util.Shortcuts.$S;
import static com.jalvelio.agentframework.util.Shortcuts.$char;

import com.jalvelio.agentconsole.wizard.account.CreateAccountCommand;
import com.jalvelio.agentconsole.wizard.account.model.AccountSummaryModel;
import com.jalvelio.agentframework.wizard.WizardPage;
import com.jalvelio.util.NameValuePair;
import com.jalvelio.util.text.FormatUtils;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class AccountSummaryPage extends WizardPage {

	    private final AccountSummaryModel model;
	    private final AbstractAction create;

	    @Override
	    public AccountSummaryModel getData() {
	        return model;
	    }
	    
	    private class CreateAccountAction extends AbstractAction {

	        private final CreateAccountCommand command;

	        /**
	         * The label and mnemonic follow the command's mode. Both mnemonic lookups fall back to
	         * 'R'.
	         */
	        public CreateAccountAction(CreateAccountCommand command) {
	        	
	        	boolean reconnect = command.isReconnect();
	        	
	            String name = ((!reconnect) ? $S("B_S_Create") : $S("RECONNECT"));
	            int mnemonic = (!reconnect) ? ((int) $char("B_S_Create_Mnemonic", 'R'))
	                    : ((int) $char("RECONNECT_Mnemonic", 'R'));
	            putValue(Action.NAME, name);
	            putValue(Action.MNEMONIC_KEY, mnemonic);
	            this.command = command;
	        }

	        @Override
	        public void actionPerformed(ActionEvent e) {	        	
	        	// A non-zero result code leaves the model untouched and keeps the wizard on this
	        	// page.
	        	command.execute();
	            if (command.getResultCode() == 0) {
	                long limit = command.getAccountLimit();
	                model.setLimit(FormatUtils.formatDiskSizeMinimumKiloByte(limit));
	                model.setRegistered(command.isRegistered());
	                model.setCompleted(true);
	                getController().next();
	            }
	        }
	    }
	    
	    public AccountSummaryPage(AccountSummaryModel model, CreateAccountCommand command) {
	        super($S("BACKUP_ACCOUNT_SUMMARY"), $S("W_S_Setup_Summary_Step_Desc"));
	        this.model = model;
	        // Without a command the action is null, and onEnter installs that null as the Next
	        // button's action.
	        if (command != null) {
	        	create = new CreateAccountAction(command);
	        } else {
	        	create = null;
	        }
	        initPanel();
	    }
	    
	    private void initPanel() {
	        
	        this.setLayout(new MigLayout("insets 0", "[]10[]"));
	        int index = 0;
	        for (AccountSummaryModel.Section section: model.getSections()) {
	            JLabel label = new JLabel(section.getTitle());
	            label.setFont(label.getFont().deriveFont(Font.BOLD, 14));
	            // The post-increment gives the first section a 20-pixel top gap and each later one
	            // 10: index is 0 on the first pass, then 1, 2 and so on.
	            this.add(label, "spanx, gaptop "+((index++ == 0) ? "20" : "10")+", gapbottom 10, wrap");
	            for (NameValuePair<String, String> line : section.getLines()) {
		           // Each name/value pair fills one row: the name in the first column, indented 10
		           // pixels, the value in the second, then a wrap.
		           this.add(new JLabel(line.getName()), "gapleft 10");
		           this.add(new JLabel(line.getValue()), "wrap");
	            }
	        }
	    }
	    
	
	    public String getHelp() {
	        return "help/wizard/summary.html";

	    }
	    
	    public void onEnter(List<WizardPage> path) {
	        getController().getNextBtn().setAction(create);
	    }

	    public void onExit(List<WizardPage> path) {
	        getController().getNextBtn().setAction(getController().getNextAction());    }
	}
