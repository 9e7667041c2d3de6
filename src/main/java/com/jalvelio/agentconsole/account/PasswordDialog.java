/*
 * A modal prompt that asks for a password and compares it with the expected value given at
 * construction. Pressing Enter in the field or clicking OK runs actionPerformed. That method first
 * loads the stored connection settings with the entered text and saves them again when they
 * contain AccountGUID. It then checks the password and closes the dialog. The caller afterwards
 * reads isCorrect, isCancel and getPassword.
 */
package com.jalvelio.agentconsole.account;

import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.agentservice.account.AccountUtils;
import com.jalvelio.util.gui.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class PasswordDialog extends BaseDialog implements ActionListener {
  private static final Logger log = Logger.getLogger(PasswordDialog.class);
  /**
   * Set to true only by doPasswordCheck, on an exact match.
   */
  private boolean correct;
  private String password, checkp;

  private JLabel passwordLabel;
  protected JPasswordField passwordField;
  protected JButton OkButton;
  private MessageBundle messages;
  /**
   * Stays true unless actionPerformed ran, so closing the window any other way reads as a cancel.
   */
  private boolean cancel = true;
  
  public PasswordDialog(JFrame owner, String checkp) {
  	super(owner, Shortcuts.$S("P_D_TITLE"), true);
    messages = AppLocale.getCurrent().getMainRes();
    initDialog();
    setLocationRelativeTo(owner);
    correct = false;
    this.checkp = checkp;
  } 

  /**
   * Uses the owner if it is a Frame, otherwise its nearest Frame ancestor, which is null when
   * there is none.
   */
  public PasswordDialog(Component owner, String checkp) {
  	super(owner instanceof Frame ? (Frame) owner : (Frame) SwingUtilities.getAncestorOfClass(Frame.class, owner));
    messages = AppLocale.getCurrent().getMainRes();
    setTitle(messages.getString("P_D_TITLE"));
    setModal(true);
    this.checkp = checkp;
    initDialog();
    setLocationRelativeTo(owner);
    correct = false;
  }

  public boolean isCorrect() {
    return correct;
  }

  public String getPassword() {
    return password;
  }

  public void setInputLabelText(String text) {
    passwordLabel.setText(text);
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
    // Both the field and the OK button send their actions here, so either one follows the same
    // path.
    password = new String(passwordField.getPassword());
    // The entered text is used to load the settings before it is compared with checkp.
    Properties props = AccountUtils.loadConProperties(password);
    if (props.containsKey("AccountGUID")) {
    	log.warn("Needed to re-encrypt connection settings");
    	AccountUtils.saveConProperties(
    			props,
    			"CONNECTION_STORE_KEY_PLACEHOLDER");
    }
    // Every submission counts as not cancelled, even a wrong password; isCorrect tells the two
    // cases apart.
    cancel = false;
    doPasswordCheck(password);
  }

  protected void doPasswordCheck(String enteredPass)  {
    // Exact, case-sensitive comparison; checkp must not be null.
    if(checkp.equals(enteredPass)) {
      correct = true;
    } else {
      JOptionPane.showMessageDialog(this, messages.getString("P_D_password_incorrect"),
        messages.getString("Invalid_password"), JOptionPane.ERROR_MESSAGE);
    }  
    // The dialog closes after one attempt, whether or not the password matched.
    closeDialog();
  }
  
	protected void initControlLogic() {
		
	};

  public void closeDialog () {
    setVisible(false);
    dispose();
  }

  public void initDialog() {

    passwordLabel = new JLabel(messages.getString("Please_enter_your_password"));

    passwordField = new JPasswordField(15);
    // Each typed character is shown as '*'.
    passwordField.setEchoChar('*');
    passwordField.addActionListener(this);

    JPanel   contentPane = new JPanel(new BorderLayout(5, 5));
    contentPane.setBorder(BorderFactory.createEmptyBorder(20, 20, 5, 20));
    contentPane.add(passwordLabel,BorderLayout.WEST);
    contentPane.add(passwordField,BorderLayout.CENTER);

    OkButton = new JButton(messages.getString("Ok"));
    OkButton.setActionCommand("Ok");
    OkButton.addActionListener(this);
    JPanel buttonP = new JPanel(new FlowLayout());
    buttonP.add(OkButton); 

    contentPane.add(buttonP, BorderLayout.SOUTH);
    setContentPane(contentPane);
    getRootPane().setDefaultButton(OkButton);    
    pack();
    // Moves focus into the field so the user can type straight away.
    passwordField.grabFocus();
  }
  
  public boolean isCancel() {
  	return cancel;
  }

}
