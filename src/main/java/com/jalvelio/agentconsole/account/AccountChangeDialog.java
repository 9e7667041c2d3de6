/*
 * A modal dialog that lets the user change either the account password or the encryption key. The
 * panel argument chooses the mode, and only that mode's three fields are built. initDialog wires
 * the OK, Cancel and Help buttons to actionPerformed and keeps OK disabled until all three fields
 * hold text. On OK, validateInput checks the entries locally. If they pass, a RemoteTaskRunner
 * starts the matching change task through the XML-RPC account client, and the dialog closes itself
 * in the task's success handler.
 */
package com.jalvelio.agentconsole.account;

import com.jalvelio.agentframework.account.AccountXmlRpc;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.tasks.RemoteTaskRunner;
import com.jalvelio.agentframework.gui.tasks.TaskResultHandler;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.gui.BaseDialog;
import com.jalvelio.util.gui.ButtonPanel;
import com.jalvelio.util.gui.GuiFactory;
import com.jalvelio.util.gui.HelpFrame;
import com.jalvelio.util.invoke.constructs.ex.ExExpression;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.MessageFormat;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AccountChangeDialog extends BaseDialog implements ActionListener, ChangeListener {
	/**
	 * Values for the panel argument; every value other than PASSWD_PANEL is handled as the key
	 * mode.
	 */
	public static final int PASSWD_PANEL = 0, KEY_PANEL = 1;
	
	/**
	 * Shortest new key, in characters, that validateKey accepts.
	 */
	public static final int MIN_KEY_LENGTH = 8;
	private final Component owner;
  /**
   * initDialog creates only the three fields of the chosen mode and leaves the other three null,
   * so code must check state before reading any of them.
   */
  private JPasswordField oldpasstf, newpasstf, confirmpasstf, oldkeytf, newkeytf, confirmkeytf;
  private MessageBundle messages;
  /**
   * Account settings from the core factory; validateKey reads the current key from its skey
   * property.
   */
  private Properties con;
  /**
   * Kept only so getDBpassword can return it; nothing else in this class reads it.
   */
  private final String dbpassword;
  private final int state;
 
  /**
   * Built on the first help request and reused after that.
   */
  private HelpFrame help;
  
  public AccountChangeDialog(JFrame owner, int panel, String dbpassword) {
  	super(owner, Shortcuts.$S("A_C_Account_settings_change"), true);
  	this.owner = owner;
  	state = panel;
  	this.dbpassword = dbpassword;
  	init();
  }

  public AccountChangeDialog(JDialog owner, int panel, String dbpassword) {
  	super(owner, Shortcuts.$S("A_C_Account_settings_change"), true);
  	this.owner = owner;
  	state = panel;
  	this.dbpassword = dbpassword;
  	init();
  }
  
  /**
   * state must already be set, because initDialog picks the panel from it. pack runs before
   * setLocationRelativeTo so the dialog is centred using its final size.
   */
  public void init() {
    messages = AppLocale.getCurrent().getMainRes();
    con = Manager.getInstance().getCoreFactory().getAccountSettings();
    initDialog();
    pack();
  	setLocationRelativeTo(owner);
  	setResizable(false);
  }
  
  public String getDBpassword() {
    return dbpassword;
  }

  /**
   * Checks in order that the confirmation equals the new password, that the password has at least
   * 4 characters, and that it has at most 255. The first failed check shows its message and
   * returns false. For example, "abc" typed into both fields passes the match test, then fails the
   * length test and reports a minimum of 4.
   */
  private boolean validatePassword() {
    // Enforced only when assertions are enabled; in normal use the key listener keeps OK disabled
    // while this field is empty.
    assert oldpasstf.getPassword().length > 0 : "Old password may not be empty.";

    String newpass = new String(newpasstf.getPassword());
    String confpass = new String(confirmpasstf.getPassword());
    // The minimum-length template is filled with the limit and the localized name of what is being
    // checked.
    MessageFormat mformat = new MessageFormat("");
    mformat.applyPattern(messages.getString("S_W_VALIDATE_TEMPLATE"));

    if (!confpass.equals(newpass)) {
      JOptionPane.showMessageDialog(this, messages.getString("A_C_new_passwords_do_not_match"),
       messages.getString("A_C_Password_mismatch"), JOptionPane.ERROR_MESSAGE);
      return false;
    } else if (newpass.length() < 4) {
      Object[] margs = {4, messages.getString("password")};
      JOptionPane.showMessageDialog(
        this, mformat.format(margs), messages.getString("S_W_Password_error"), JOptionPane.ERROR_MESSAGE);
      return false;
    } else if (newpass.length() > 255) { 
      mformat = new MessageFormat("");
      mformat.applyPattern(messages.getString("S_W_Maximum_Password_Length_TEMPLATE"));
      Object[] margsobj = {255};
      JOptionPane.showMessageDialog(
        this, mformat.format(margsobj), messages.getString("S_W_Password_error"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }

  /**
   * Compares the old key with the stored skey first, then requires the new key to be between
   * MIN_KEY_LENGTH and 55 characters, and only then checks the confirmation. The first failure
   * shows its message and returns false. A 7-character new key fails the length test, so a
   * differing confirmation is not reported on that attempt.
   */
  private boolean validateKey() {
  	String key = con.getProperty("skey");
    String oldkey = new String(oldkeytf.getPassword());
    // If skey is absent, key is null, equals returns false, and every old key is rejected.
    if(!oldkey.equals(key)) {
      JOptionPane.showMessageDialog(this, messages.getString("A_C_key_does_not_match_existing_key"),
       messages.getString("A_C_Key_mismatch"), JOptionPane.ERROR_MESSAGE);
      return false;
    } else if (newkeytf.getPassword().length < MIN_KEY_LENGTH) {
      MessageFormat mformat = new MessageFormat("");
      mformat.applyPattern(messages.getString("S_W_VALIDATE_TEMPLATE"));
      Object[] margs = {MIN_KEY_LENGTH, messages.getString("key")};
      JOptionPane.showMessageDialog(
        this, mformat.format(margs), messages.getString("S_W_Invalid_key"), JOptionPane.ERROR_MESSAGE);
      return false;
      } else if (newkeytf.getPassword().length > 55) {
      MessageFormat mformat = new MessageFormat("");
      mformat.applyPattern(messages.getString("S_W_MAXCHAR_TEMPLATE"));
      Object[] margs = {56, messages.getString("key")};
      JOptionPane.showMessageDialog(
        this, mformat.format(margs), messages.getString("S_W_Invalid_key"), JOptionPane.ERROR_MESSAGE);
      return false;
    }  
    String newkey = new String(newkeytf.getPassword());
    String confkey = new String(confirmkeytf.getPassword());

    if(!confkey.equals(newkey)){
      JOptionPane.showMessageDialog(this, messages.getString("A_C_new_keys_do_not_match"),
        messages.getString("A_C_Key_mismatch"),
        JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }

  /**
   * If a required field is empty, validInput stays false and the generic "no valid input" message
   * is shown. If a detailed check fails, the method returns at once, because that check has
   * already shown its own message.
   */
  private boolean validateInput() {
    boolean validInput = false;
    if (state == PASSWD_PANEL) {
      if (newpasstf.getPassword().length == 0) {
      } else if (!validatePassword())
        return false;
      else 
        validInput = true;
    } else { // state == KEY_PANEL
      if (oldkeytf.getPassword().length == 0 || newkeytf.getPassword().length == 0) {
      } else if (!validateKey())
        return false;
      else
        validInput = true;
    }
    if (!validInput) {
      JOptionPane.showMessageDialog(
        this, messages.getString("A_C_supply_valid_input"),
        messages.getString("A_C_No_valid_input"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  } 
    
  @Override
	public void actionPerformed(ActionEvent e) {
		String c = e.getActionCommand();
		// These action commands come from the ButtonPanel created in initDialog.
		if(c.equals("OK_ACTION")) {
      // Nothing is sent unless the local checks pass, and the dialog stays open so the input can
      // be corrected.
      if(!validateInput()) return;
      if (state == PASSWD_PANEL) {
        // The runner calls the starter, which asks the server to begin the password change and
        // returns the task's String. Cancelling is turned off in the progress popup.
        new RemoteTaskRunner()
        	.setDialogTitle(messages.getString("A_C_Changing_account_settings"))
        	.setPopupLocation(this)
        	.setCancelAllowed(false) 
        	.setRemoteTaskStarter(new ExExpression<String>() {
        		// The fields are read here, when the runner starts the task, rather than when OK
        		// was pressed.
        		@Override public String invoke() throws Exception {
        	    AccountXmlRpc proxy = RpcFacade.client(AccountXmlRpc.class);
        	    return proxy.startChangeAccountPasswordTask(
        	        new String(oldpasstf.getPassword()), 
        		      new String(newpasstf.getPassword()));
      	  }})
        	.setResultHandler(new TaskResultHandler() {
        		public boolean handleSuccess(String trackingId, TaskSuccessResult result) {
        			// This handler defines only the success path, and that path closes the dialog.
        			closeDialog();
        			return true;
      	  }})
        	.run(); 
      } else { /* state == KEY_PANEL */
        // Same flow as the password branch, but it starts the encryption-key change with the old
        // and new key.
        new RemoteTaskRunner()
	      	.setDialogTitle(messages.getString("A_C_Changing_account_settings"))
	      	.setPopupLocation(this)
	      	.setCancelAllowed(false) 
	      	.setRemoteTaskStarter(new ExExpression<String>() {
	      		@Override public String invoke() throws Exception {
	      	    AccountXmlRpc proxy = RpcFacade.client(AccountXmlRpc.class);
	      	    return proxy.startChangeEncryptionKeyTask(
	      	        new String(oldkeytf.getPassword()), 
	      		      new String(newkeytf.getPassword()));
        	}})
	      	.setResultHandler(new TaskResultHandler() {
	      		public boolean handleSuccess(String trackingId, TaskSuccessResult result) {
	      			closeDialog();
	      			return true;
	    	  }})
	      	.run();

      }  
    } else if(c.equals("HELP_ACTION")) {
      // The help frame is created once; later requests only show it again if it has been hidden.
      if(help == null) {
        help = new HelpFrame(this);
        // 0 equals PASSWD_PANEL, so the password help page is chosen in password mode.
        if (state == 0)
         help.setLink("help/passchange.html");
        else
         help.setLink("help/keychange.html");

        help.setVisible(true);
        repaint();
      } else if(!help.isVisible()) {
        help.setVisible(true);
      }
    } else if (c.equals("CANCEL_ACTION")) {
    	closeDialog();
    }
  }

	/**
	 * Required by ChangeListener; this method handles no change events.
	 */
	@Override
	public void stateChanged(ChangeEvent ce) {		
	}

  /**
   * Places the mode's field panel above the button row. One key listener, shared by the mode's
   * three fields, enables OK only while all three are non-empty. OK starts disabled because the
   * fields start empty.
   */
  private void initDialog()	{
    JPanel content = new JPanel(new BorderLayout());
    content.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

    JPanel pane;
    final ButtonPanel buttons = new ButtonPanel();
    buttons.createOkCancelHelp(this);
    final JButton okButton = buttons.getButtonByAction("OK_ACTION");

    if(state == PASSWD_PANEL) {
      pane = createPasswordPanel();
      pane.setBorder(GuiFactory.createCommonBorder(messages.getString("A_C_Change_password")));
      okButton.setEnabled(false);
  
      KeyListener listener = new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					boolean enabled = oldpasstf.getPassword().length > 0 &&
														newpasstf.getPassword().length > 0 &&
														confirmpasstf.getPassword().length > 0;
		      okButton.setEnabled(enabled);				
				}
			};
      oldpasstf.addKeyListener(listener);
      newpasstf.addKeyListener(listener);
      confirmpasstf.addKeyListener(listener);
    } else { 
      pane = createKeyPanel();
      pane.setBorder(GuiFactory.createCommonBorder(messages.getString("A_C_Change_key"))); 
      okButton.setEnabled(false);
	  	KeyListener listener = new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					boolean enabled = oldkeytf.getPassword().length > 0 &&
														newkeytf.getPassword().length > 0 &&
														confirmkeytf.getPassword().length > 0;   
          okButton.setEnabled(enabled);
				}
			};
      oldkeytf.addKeyListener(listener);
      newkeytf.addKeyListener(listener);
      confirmkeytf.addKeyListener(listener);
    }

    content.add(pane, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    setContentPane(content);
    // Enter in any field triggers the OK button.
    getRootPane().setDefaultButton(okButton);    
  }
  
  /**
   * Hides and then releases the dialog; because the dialog is modal, the caller's show call
   * returns once it is hidden.
   */
  protected void closeDialog() {
    setVisible(false); 
    dispose();
  }    


  /**
   * Creates the fields that validatePassword and the OK action read, laid out as label-and-field
   * rows in a two-column grid.
   */
  private JPanel createPasswordPanel() {
    oldpasstf = new JPasswordField();
    newpasstf = new JPasswordField();
    confirmpasstf = new JPasswordField();

    JPanel vbox = new JPanel(new GridLayout(0, 2, 5, 5));
    vbox.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    vbox.add(new JLabel(messages.getString("A_C_Old_password")));
    vbox.add(oldpasstf);
    vbox.add(new JLabel(messages.getString("A_C_New_password")));
    vbox.add(newpasstf);
    vbox.add(new JLabel(messages.getString("A_C_Confirm_new_password")));
    vbox.add(confirmpasstf);
    return vbox;
  }
    
  private JPanel createKeyPanel() {
    oldkeytf = new JPasswordField();
    newkeytf = new JPasswordField();
    confirmkeytf = new JPasswordField();

    JPanel vbox = new JPanel(new GridLayout(0, 2, 5, 5));
    vbox.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    
    vbox.add(new JLabel(messages.getString("A_C_Old_encryption_key")));
    vbox.add(oldkeytf);
    vbox.add(new JLabel(messages.getString("A_C_New_encryption_key")));
    vbox.add(newkeytf);
    vbox.add(new JLabel(messages.getString("A_C_Confirm_new_key")));
    vbox.add(confirmkeytf);

    return vbox;
  }

}
