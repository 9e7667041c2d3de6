/*
 * Shows the last step of the account wizard. A reconnect gets a fixed success message; a new
 * account gets an HTML label filled from the model's group, user and limit. onEnter reduces the
 * wizard to a single finish button.
 */
package com.jalvelio.agentconsole.wizard.account.page;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import com.jalvelio.agentconsole.wizard.account.model.AccountResultModel;
import com.jalvelio.agentframework.wizard.WizardPage;

import java.text.MessageFormat;
import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class AccountResultPage extends WizardPage {
	
	private AccountResultModel model;
	
	public AccountResultPage(AccountResultModel model) {
	        super($S("BACKUP_ACCOUNT_RESULTS"), $S("BACKUP_ACCOUNT_RESULTS_DESC"));
	        this.model = model;	
	        // Without a model no controls are added and the page stays empty.
	        if (model != null) 
	        	init();
	    }
	 
	 private void init() {
		 
		setLayout(new MigLayout("ins 0, fill"));
	    
	    if(model.isReconnect()){    		
	    	JLabel label = new JLabel($S("S_W_successfully_reconnected_to_account"));
	    	
	    	add(label, "gaptop 20, growx");
	    	}
			else {          			
	    		StringBuilder content = new StringBuilder();
	    		content.append("<html>");
	    		// The template receives group, user and limit as arguments 0, 1 and 2. The html
	    		// wrapper makes the JLabel render the text as markup.
	    		content.append(MessageFormat.format($S("S_W_New_user_confirm_TEMPLATE"), model.getGroup(), model.getUser(), model.getLimit()));
	    		content.append("</html>");
	    		
	    		JLabel label = new JLabel(content.toString());
	    		
	    		add(label, "gaptop 20, growx");                
	        }
	    
	    }
	 
	 @Override
	 public boolean needsProgress(){
		        return false;
	    }
	 
	  public void onEnter(List<WizardPage> path) {
	        // hide back/next/help buttons and turn the cancel button into a finish button
	        getController().getHelpBtn().setVisible(false);
	        getController().getBackBtn().setVisible(false);
	        getController().getNextBtn().setVisible(false);
	        getController().getCancelBtn().setAction(getController().getFinishAction());
	    }
	  
		public String getHelp() {
            return "help/wizard/congratulations.html";

        }
}
