/*
 * Builds the account step of a setup wizard: a form for account name, password and encryption key,
 * optional confirmation fields for the last two, caps-lock hints, and a link that edits the
 * network, dial-up and proxy settings held in the model. The constructor lays out every control at
 * once. onEnter starts a caps-lock polling timer and takes over the wizard's Next button, and
 * onExit stops the timer and restores the default Next action. Validation is wired only on the
 * first Next press; after that, each text change re-runs validateControls to enable or disable
 * Next. getData copies the three field values into the shared model.
 */
package com.jalvelio.agentconsole.wizard.account.page;

import static com.jalvelio.agentframework.util.Shortcuts.$S;
import static com.jalvelio.agentframework.util.Shortcuts.$char;

import com.jalvelio.agentconsole.connection.ConnectionSettings;
import com.jalvelio.agentconsole.connection.ConnectionSettingsDialog;
import com.jalvelio.agentconsole.connection.DialupDialog;
import com.jalvelio.agentconsole.connection.DialupSettings;
import com.jalvelio.agentconsole.connection.DialupSettingsUi;
import com.jalvelio.agentconsole.wizard.account.model.AccountDetailsModel;
import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.os.dialup.DialupJNI;
import com.jalvelio.agentframework.wizard.WizardPage;
import com.jalvelio.util.gui.GuiFactory;
import com.jalvelio.util.gui.InfoLabel;
import com.jalvelio.util.gui.SwingQuery;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.text.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXHyperlink;

public class AccountDetailsPage extends WizardPage {
        
    /**
     * Length bounds stored on the text fields as client properties. validateControls also compares
     * against the two maximums to choose between a too-long and a too-short message.
     */
    private static final int ACCOUNT_MIN_CHARS = 3;
    private static final int ACCOUNT_MAX_CHARS = 250;
    private static final int PASSWORD_MIN_CHARS = 4;
    private static final int PASSWORD_MAX_CHARS = 255;
    private static final int KEY_MIN_CHARS = 8;
    private static final int KEY_MAX_CHARS = 55;
    /**
     * Caps-lock hint under the password field. capsOn2, under the key field, always mirrors its
     * visibility.
     */
    private JLabel capsOn;


    private JLabel capsOn2;


    /**
     * Polls the caps-lock state while the page is shown. It is created on the first onEnter and
     * reused on later visits.
     */
    private Timer capsTimer;


    private final AccountDetailsModel model;
    
    private final boolean isLinux = OperatingSystem.isLinux();
    /**
     * Point size used for hint labels on Linux only; other platforms keep the look-and-feel
     * default.
     */
    private final float small_font_size = 10;
    
    public AccountDetailsPage(AccountDetailsModel model) {
        // The step description differs between reconnecting to an existing account and creating a
        // new one.
        super($S("BACKUP_ACCOUNT_DETAILS"), (model.isReconnectMode() ? 
                $S("W_S_Reconnect_Step_Desc") : $S("W_S_New_User_Step_Desc")));
        this.model = model;
        addControls();
    }
    
    @Override
    public AccountDetailsModel getData() {
        // Fields are found by the component names set in addControls, and the returned map is
        // keyed by those same names. The confirmation fields are not read, so only the primary
        // values reach the model.
        SwingQuery q = new SwingQuery(this).find("#AccountName,#Password,#EncryptionKey");
        Map<String, String> c = q.textValues();
        model.setAccountName(c.get("AccountName"));
        model.setPassword(c.get("Password"));
        model.setEncryptionKey(c.get("EncryptionKey"));
        return model;
    }
    
    private void addControls() {
    	
        // Two columns: labels fixed at their preferred width, a 10-pixel gap, then the input
        // column, which grows with the page width.
        this.setLayout(new MigLayout("fillx, ins 0","[pref!]10[]"));   
        
        JTextField usernameTf = new JTextField();
        // min, max, tags and validator are only stored on the component here; validateControls
        // checks fields through SwingQuery.validateText rather than reading these values itself.
        // Only the account name carries a custom validator from the model.
        usernameTf.putClientProperty("min", ACCOUNT_MIN_CHARS);
        usernameTf.putClientProperty("max", ACCOUNT_MAX_CHARS);
        usernameTf.putClientProperty("tags", "required");
        usernameTf.putClientProperty("validator", model.getAccountNameValidator());
        // Component names like this one are the ids that the "#AccountName" style queries match.
        // Renaming a field breaks getData, validation and focus selection.
        usernameTf.setName("AccountName");
        
        JPasswordField passwordPf = new JPasswordField();
        passwordPf.setName("Password");
        passwordPf.putClientProperty("min", PASSWORD_MIN_CHARS);
        passwordPf.putClientProperty("max", PASSWORD_MAX_CHARS);
        passwordPf.putClientProperty("tags","required");
        
        JPasswordField keyPf = new JPasswordField();
        keyPf.setName("EncryptionKey");
        keyPf.putClientProperty("min", KEY_MIN_CHARS);
        keyPf.putClientProperty("max", KEY_MAX_CHARS);
        keyPf.putClientProperty("tags","required");
        
        GuiFactory.setupTextField(usernameTf);
        GuiFactory.setupTextField(passwordPf);
        GuiFactory.setupTextField(keyPf);
        
        JLabel label;

        label = new JLabel(model.isReconnectMode() ? $S("BACKUP_ACCOUNT_DETAILS_HEADER1_Reconnect") : $S("BACKUP_ACCOUNT_DETAILS_HEADER1"));
        label.setFont(label.getFont().deriveFont(Font.BOLD, 14));
        this.add(label, "gaptop 20, spanx, wrap");
        this.add(Box.createVerticalStrut(10), "wrap");

        JLabel usenameL = new JLabel($S("S_W_LetsBackup_username"));
        this.add(usenameL, "gapleft 10");
        this.add(usernameTf, "growx, wrap");

        // Prefilled values let getDefaultFocusElement skip fields that already hold text.
        usernameTf.setText(model.defaultUsername());
        
        this.add(Box.createVerticalStrut(5), "wrap");

        JLabel usePassword = new JLabel($S("S_W_LetsBackup_password"));
        this.add(usePassword, "gapleft 10");
        this.add(passwordPf, "growx, wrap");

        passwordPf.setText(model.defaultPassword());

        label = new JLabel($S("S_W_Password_length_hint"));
        // Hint text is shrunk only on Linux; the gray colour marks it as secondary.
        if (isLinux) 
        	label.setFont(label.getFont().deriveFont(small_font_size));
        label.setForeground(Color.GRAY);
        // skip leaves the label column empty, and split 3 shares the input-column cell among this
        // hint, the caps-lock label and a zero-width strut that ends the row.
        this.add(label, "skip, split 3");
        
        capsOn = new JLabel($S("S_W_Caps_Lock_is_on"));
        if (isLinux) 
        	capsOn.setFont(capsOn.getFont().deriveFont(small_font_size));
        // Bold is derived after the Linux size change, so the smaller size is kept.
        capsOn.setFont(capsOn.getFont().deriveFont(Font.BOLD));
        capsOn.setVisible(false);
        // hidemode 2 collapses the hidden caps label to zero size with no gaps, so the hint sits
        // alone when caps lock is off.
        this.add(capsOn, "hidemode 2, gapleft 10");
        this.add(Box.createHorizontalStrut(0), "wrap");
        
        // The confirmation field exists only in this mode. validateControls compares against it
        // only under the same flag.
        if (model.isConfirmPassword()) {
            JLabel conPassword = new JLabel($S("S_W_Confirm_password"));
            this.add(conPassword, "gapleft 10");

            JPasswordField confirmpPf = new JPasswordField();
            confirmpPf.setName("ConfirmPassword");
            GuiFactory.setupTextField(confirmpPf);

            confirmpPf.setText(model.defaultPassword());
            this.add(confirmpPf, "growx, wrap");

        }
        
        // Warning1 is shared by account, password and password-confirmation errors.
        // validateControls rewrites its text for each case, so this initial text matters only
        // until the first validation.
        JLabel warning = new JLabel($S("S_W_do_not_match"));
        warning.setForeground(Color.red);
        warning.setName("Warning1");
        warning.setVisible(false);
        // hidemode 3 takes the row out of the layout while the warning is hidden, so it leaves no
        // empty space.
        this.add(warning, "skip, hidemode 3, wrap");
        
        this.add(Box.createVerticalStrut(10), "wrap");

        label = new JLabel($S("BACKUP_ACCOUNT_DETAILS_HEADER2"));
        label.setFont(label.getFont().deriveFont(Font.BOLD, 14));
        this.add(label, "spanx, wrap");
        this.add(Box.createVerticalStrut(10), "wrap");
        
        JLabel encrypkeyL = new JLabel($S("S_W_ENCRYPTION_KEY"));
        this.add(encrypkeyL, "gapleft 10");

        keyPf.setText(model.defaultKey());
        this.add(keyPf, "growx, wrap");
        
        label = new JLabel($S("S_W_Key_length_hint"));
        if (isLinux)
        	label.setFont(label.getFont().deriveFont(small_font_size));
        label.setForeground(Color.GRAY);
        this.add(label, "skip, split 3");
        
        capsOn2 = new JLabel($S("S_W_Caps_Lock_is_on"));
        if (isLinux)
        	capsOn2.setFont(capsOn2.getFont().deriveFont(small_font_size));
        capsOn2.setFont(capsOn2.getFont().deriveFont(Font.BOLD));
        capsOn2.setVisible(false);
        this.add(capsOn2, "hidemode 2, gapleft 10");
        this.add(Box.createHorizontalStrut(0), "wrap");
        
        if (model.isConfirmKey()) {
            JLabel enckeyconL = new JLabel($S("S_W_ENCRYPTION_KEY_CONFIRM"));
            this.add(enckeyconL, "gapleft 10");

            JPasswordField confirmkeyPf = new JPasswordField();
            confirmkeyPf.setName("ConfirmKey");
            GuiFactory.setupTextField(confirmkeyPf);

            confirmkeyPf.setText(model.defaultKey());
            this.add(confirmkeyPf, "growx, wrap");
        }
        
        // Warning2 reports only encryption-key problems.
        JLabel keyWarning = new JLabel($S("S_W_The_keys_you_entered_do_not_match"));
        keyWarning.setForeground(Color.red);
        keyWarning.setName("Warning2");
        keyWarning.setVisible(false);
        this.add(keyWarning, "skip, hidemode 3, wrap");
       
        // The red info note appears only when the key must be confirmed.
        if(this.model.isConfirmKey()) {
        	InfoLabel warningLabel = new InfoLabel($S("BACKUP_ACCOUNT_DETAILS_INFO1"));  
        	warningLabel.setForeground(Color.RED);
        	this.add(warningLabel, "growx, span, gaptop 10");
        }
        
        //add connection settings link (network / dial-up / proxy)
        
        AbstractAction action = new AbstractAction($S("BACKUP_ACCOUNT_DETAILS_LINK1"))
        {

            @Override
            public void actionPerformed(ActionEvent e) {
            	
            	// The enclosing wizard dialog is looked up at click time and used as the owner of
            	// the settings dialogs, so they are centred on it.
            	final JDialog parent = (JDialog) new SwingQuery(AccountDetailsPage.this).parent("JDialog").componentAt(0);
                                 
                DialupSettingsUi dialupUi = null;
                
                // Dial-up editing is offered only on Windows; elsewhere ConnectionSettingsDialog
                // receives a null dial-up UI.
                if (OperatingSystem.isWindows()) {   	
                
                	dialupUi = new DialupSettingsUi() {
                		// The dial-up dialog, with its entries enumerated through DialupJNI, is
                		// built when this anonymous UI is created. On Windows that happens on
                		// every link click, not on the first invokeUi call.
                		DialupDialog dialupDialog = new DialupDialog(parent, DialupJNI.EnumEntries());
                		
                		@Override
                		public boolean invokeUi(DialupSettings settings) {
                			dialupDialog.setData(settings);
                			dialupDialog.setLocationRelativeTo(parent);
                			dialupDialog.setVisible(true);
                    		return dialupDialog.isAccepted();
                		}
                		
                		@Override
                		public DialupSettings getData() {
                			return dialupDialog.getData();
                		}
                		
                	};
                }
                    
                ConnectionSettingsDialog dialog = new ConnectionSettingsDialog(parent, dialupUi);
                dialog.setLocationRelativeTo(parent);
                
               
                // A fresh settings object is filled from the model. The model keeps a dial-up flag
                // while the dialog works with the opposite network-connection flag, hence the
                // negation here and on the way back.
                ConnectionSettings settings = new ConnectionSettings();
                settings.setDialupSettings(model.getDialupSettings());
                settings.setNetworkConnection(!model.isDialupConnection());
                settings.setProxy(model.getProxy());                
           
                
                dialog.setData(settings);
                
                dialog.setVisible(true);
                
                // The model changes only when the user accepts; cancelling leaves all three
                // connection settings untouched.
                if (dialog.isAccepted()) {
                	settings = dialog.getData();
                	
                	model.setDialupConnection(!settings.isNetworkConnection());
                	model.setProxy(settings.getProxy());
                	model.setDialupSettings(settings.getDialupSettings());
                }
            }
        };
        
        // A locked "connection" policy keeps the link visible but disabled.
        if(LockDown.isLocked("connection"))
        	action.setEnabled(false);
        
        
        this.add(new JXHyperlink(action), "span, gaptop 10, align right");
    }
    
    private void initControlLogic() {

        // Every text and password field on the page, confirmation fields included, re-checks the
        // whole form on each change. The callback's own flag is ignored in favour of
        // validateControls.
        new SwingQuery(this).find("JTextField,JPasswordField").monitorTextChanges(new Operation<Boolean>() {
            @Override
            public void perform(Boolean isOk) {
                getController().getNextBtn().setEnabled(validateControls());
            }
        });
    }
    
    /**
     * Checks in a fixed order and reports only the first failure: account name, password, password
     * confirmation, key, then key confirmation. It returns true only when all of them pass, and in
     * that case both warnings are hidden.
     */
    private boolean validateControls() {
        SwingQuery q = new SwingQuery(this);

        SwingQuery account = q.find("#AccountName");
        SwingQuery password = q.find("#Password");
        SwingQuery passwordConfirm = q.find("#ConfirmPassword");
        SwingQuery key = q.find("#EncryptionKey");
        SwingQuery keyConfirm = q.find("#ConfirmKey");
        JLabel warning1 = q.find("#Warning1").first(JLabel.class);
        JLabel warning2 = q.find("#Warning2").first(JLabel.class);        
        
        boolean validated = false;
        
        if (!account.validateText()) {
        	warning1.setText($S("INVALID_BACKUP_ACCOUNT_NAME"));
        	warning1.setVisible(true);
        }
        else
        if (!password.validateText()) {
            // A failing password longer than the maximum gets the too-long text; any other
            // failure, such as an empty or 2-character password, is reported as too short. For a
            // 300-character password, 300 > 255 selects the too-long message.
            if(password.text().length() > PASSWORD_MAX_CHARS)
            	warning1.setText($S("PASSWORD_IS_TOO_LONG"));
            else
            	warning1.setText($S("PASSWORD_IS_TOO_SHORT"));

            warning1.setVisible(true);
            
        } else
            if (model.isConfirmPassword() && !password.text().equals(passwordConfirm.text())) {
            	warning1.setText($S("S_W_do_not_match"));
            	warning1.setVisible(true);
                
            } else
            if(!key.validateText()){
            	
            	// The earlier checks passed, so any stale password message is hidden before the
            	// key message is shown.
            	warning1.setVisible(false);
            	
                // Same length rule as the password: more than 55 characters means too long, and
                // any other failure means too short. A 5-character key therefore gets the
                // too-short text.
                if(key.text().length() > KEY_MAX_CHARS)
                	warning2.setText($S("ENCRYPTION_KEY_IS_TOO_LONG"));
                else
                	warning2.setText($S("ENCRYPTION_KEY_IS_TOO_SHORT"));                                 
                
                warning2.setVisible(true);
            } else
                if (model.isConfirmKey() && !key.text().equals(keyConfirm.text())) {                	
                	
                	warning1.setVisible(false);
                	
                	warning2.setText($S("S_W_The_keys_you_entered_do_not_match"));
                	warning2.setVisible(true);
                }
                else {
                    validated = true;
                    warning1.setVisible(false);
                    warning2.setVisible(false);
                }        
        
        return validated;
    }
    
    private Timer createCapsTimer() {
        // A Swing timer fires on the event thread every 200 ms, so the labels can be updated
        // directly.
        Timer timer = new Timer(200, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // getLockingKeyState throws UnsupportedOperationException where the platform
                    // cannot report the key. The exception is swallowed, and the labels keep their
                    // last state.
                    capsOn.setVisible(Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK));
                    capsOn2.setVisible(capsOn.isVisible());
                } catch (Exception e1) {
                }
            }
        });
        // Coalescing merges queued ticks into one if the event thread falls behind.
        timer.setCoalesce(true);
        return timer;
    }
    
    public void onEnter(List<WizardPage> path) {
        
        try {
            // The state is read once right away, so the hint is correct before the first 200 ms
            // tick.
            capsOn.setVisible(Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK));
            capsOn2.setVisible(capsOn.isVisible());
        } catch (Exception e1) {
        }
        
        if (capsTimer == null) {
            capsTimer = createCapsTimer();
        }
        capsTimer.start();
        
        // Replaces the wizard's Next action for as long as this page is shown; onExit restores the
        // default.
        Action validateNextAction = new AbstractAction($S("Next")) {

            // Validation stays dormant until the first Next press, so no warning appears while the
            // form is first being filled in.
            boolean isFirst = true;
            {
                putValue(MNEMONIC_KEY, (int)$char("Next_Mnemonic", 'N'));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // The first press attaches change monitoring and validates once. If that fails,
                // Next becomes disabled and the press goes no further; later presses advance only
                // while Next is enabled.
                if (isFirst) {
                    isFirst = false;
                    initControlLogic();
                    getController().getNextBtn().setEnabled(validateControls());
                }
                if (getController().getNextBtn().isEnabled()) {
                    getController().next();
                }
            }
        };
        getController().getNextBtn().setAction(validateNextAction);
    }
    
    /**
     * Relies on onEnter having created the timer. It stops polling and gives Next back its default
     * action.
     */
    public void onExit(List<WizardPage> path) {
        capsTimer.stop();
        getController().getNextBtn().setAction(getController().getNextAction());
    }

    public String getHelp() {
        // Reconnect and new-account modes point to different help pages.
        return model.isReconnectMode() ? "help/wizard/account.html" : "help/wizard/account_create.html";
    }

    /**
     * Returns the first of account name, password and key that is empty, in that order, or null
     * when all three hold text. The account is tested with StringUtils.hasText, and the two
     * password fields only for zero length.
     */
    public Component getDefaultFocusElement() {
        SwingQuery q = new SwingQuery(this);
        JTextField account = q.find("#AccountName").first(JTextField.class);
        JPasswordField password = q.find("#Password").first(JPasswordField.class);
        JPasswordField key = q.find("#EncryptionKey").first(JPasswordField.class);
        if (!StringUtils.hasText(account.getText())) {
            return account;
        } else
            if (password.getPassword().length == 0) {
                return password;
            } else
                if (key.getPassword().length == 0) {
                    return key;
                }
        
        return null;
    }
}
