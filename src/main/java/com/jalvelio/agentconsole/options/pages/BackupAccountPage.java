/*
 * Builds an options page that shows account details and lets the user change the database
 * password, the key, and a three-level security setting picked with radio buttons. The constructor
 * builds an account section and a security section. Clicking a security radio that lowers the
 * stored level asks for the account password, and a wrong answer reselects the radio for the
 * stored level. setValues fills the form from a settings map and redraws the level and account
 * limit. getValues reads the form back and, when the chosen level differs from the stored one,
 * starts a remote task whose success handler writes the new level into the returned map.
 */
package com.jalvelio.agentconsole.options.pages;

import com.jalvelio.agentconsole.account.AccountChangeDialog;
import com.jalvelio.agentconsole.account.AccountInfoPanel;
import com.jalvelio.agentconsole.account.PasswordDialog;
import com.jalvelio.agentconsole.options.AbstractOptionPageFactory;
import com.jalvelio.agentconsole.options.events.SettingsRetrievedListener;
import com.jalvelio.agentframework.accessctrl.AccessControlXmlRpc;
import com.jalvelio.agentframework.account.AccountSetting;
import com.jalvelio.agentframework.account.AccountXmlRpc;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.options.OptionPanelEvent;
import com.jalvelio.agentframework.gui.options.OptionPanelFactory;
import com.jalvelio.agentframework.gui.options.OptionPanelListener;
import com.jalvelio.agentframework.gui.tasks.RemoteTaskRunner;
import com.jalvelio.agentframework.gui.tasks.TaskResultHandler;
import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.tasks.dto.KeyValuePair;
import com.jalvelio.agentframework.tasks.dto.Profile;
import com.jalvelio.agentframework.tasks.dto.RetrieveSettingsSuccess;
import com.jalvelio.agentframework.tasks.dto.TaskErrorResult;
import com.jalvelio.agentframework.tasks.dto.TaskSuccessResult;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.gui.guimanager.FormManagerI;
import com.jalvelio.util.gui.guimanager.GuiManager;
import com.jalvelio.util.gui.guimanager.JComponentBuilder;
import com.jalvelio.util.invoke.constructs.ex.ExExpression;
import com.jalvelio.util.text.FormatUtils;
import com.jalvelio.util.type.Cast;
import com.google.common.eventbus.EventBus;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class BackupAccountPage extends AbstractOptionsPanel implements FormManagerI {
	/**
	 * Component names used to find the three radios through a GuiManager; remember maps to level
	 * 0, restore to 1 and backup-restore to 2 in setLevel, setSecurityLevel and getSecurityOption.
	 */
	private static final String RADIO_REMEMBER_RDB = "temp.radio.remember.rdb";
	private static final String RADIO_RESTORE_RDB = "temp.radio.restore.rdb";
	private static final String RADIO_BACKUP_RESTORE_RDB = "temp.radio.backup.restore.rdb";

	private AccountInfoPanel accountInfoPanel;
	/**
	 * Read with defaults of 10 and 21; the warning label is indented by their sum, 31 with the
	 * defaults, so it lines up under the radio text rather than the radio itself.
	 */
	private final int levelInset;
	private final int radiobuttonInset;
	/**
	 * Visible whenever the level is not 0; it must be assigned before the closing setLevel call in
	 * initSecuritySettingsPanel, which sets its visibility.
	 */
	private JLabel securityWarningLabel;

    public BackupAccountPage(GuiManager parentMgr, OptionPanelListener listener, Map<String, Object> userSettings) {
        super(parentMgr, listener, userSettings);
        // Sections are added in order, and the security section ends by calling setLevel, so it
        // relies on userSettings already being set by the super constructor.
        builder.setLayout(new MigLayout("fillx, ins 0", "[fill]"));
        levelInset = Shortcuts.$int("options.level.inset", 10);
        radiobuttonInset = Shortcuts.$int("options.radiobutton.inset", 21);
        initAccountInformationPanel(this.builder.addSectionPanel("A_P_Account_Information", "growx, wrap"));
        initSecuritySettingsPanel(this.builder.addSectionPanel("A_P_Security_Settings", "growx, wrap"));
    }

    /**
     * Compares the clicked level with the stored SECURITY_LAST_LEVEL, not with the previously
     * selected radio; only a lowering, such as 2 to 0, opens the password dialog, while raising or
     * keeping the level does nothing here because the change is applied in getValues.
     */
    private void setSecurityLevel(final int level) {
    	final int currentLevel = UserSetting.SECURITY_LAST_LEVEL.getInt(userSettings);
		GuiManager mgr = new GuiManager(this, true);

    	if(level < currentLevel) {
			PasswordDialog pd = new PasswordDialog(
					this,
					Manager.getInstance().getCoreFactory().getAccountSettings()
							.getProperty(AccountSetting.PASSWORD.getPropertyCode()));
			pd.setVisible(true);
			// The reselection is queued with invokeLater so it runs after the current click event
			// has finished selecting the new radio; otherwise the click could override it.
			if(!pd.isCorrect()) {
				// set back to current security level
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Level 1 restores the restore radio, 2 the backup-restore radio, and any
						// other value, including 0, the remember radio.
						switch(currentLevel) {
							case 1: {
								mgr.setValue(RADIO_RESTORE_RDB, Boolean.TRUE);
								mgr.getComponent(RADIO_RESTORE_RDB).requestFocus();
								break;
							}
							case 2: {
								mgr.setValue(RADIO_BACKUP_RESTORE_RDB, Boolean.TRUE);
								mgr.getComponent(RADIO_BACKUP_RESTORE_RDB).requestFocus();
								break;
							}
							default: {
								mgr.setValue(RADIO_REMEMBER_RDB, Boolean.TRUE);
								mgr.getComponent(RADIO_REMEMBER_RDB).requestFocus();
								break;
							}
						}
					}
				});
			}
    	}
    }

    private void initAccountInformationPanel(JComponentBuilder<JPanel> panel) {
        panel.setLayout(new MigLayout("fillx, ins 0", "", ""));
        this.accountInfoPanel = new AccountInfoPanel(true, true, false);

        JComponentBuilder<JPanel> infoPanel = panel.addPanelNoBorder("wrap, span");
        infoPanel.setLayout(new MigLayout("ins 0", "align left", ""));
        infoPanel.add(this.accountInfoPanel, "wrap");

        // The button refreshes the account fields from the server through retrieveAccountSettings.
        panel.addButton("A_P_Update_Limit", "width min")
        		.getComponent().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				retrieveAccountSettings();
			}
		});
    }

    private void initSecuritySettingsPanel(JComponentBuilder<JPanel> securityPanel) {
    	securityPanel.setLayout(new MigLayout("fillx, ins 0", "[fill]"));

    	JComponentBuilder<JPanel> setupPanel = securityPanel.addPanelNoBorder("growx, wrap");
    	setupPanel.setLayout(new MigLayout("ins 0", "[fill]", ""));
    	// Both the password and key buttons are disabled when the "password" lockdown is active.
    	setupPanel.addButton("A_P_Change_Password", "wrap").setEnabled(!LockDown.isLocked("password"))
    			.getComponent().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changePassword();
			}
		});
    	setupPanel.addButton("A_P_Change_Key", "wrap").setEnabled(!LockDown.isLocked("password"))
    			.getComponent().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeKey();
			}
		});

    	// Joining the three radios in one group makes them mutually exclusive, so
    	// getSecurityOption finds at most one selected.
    	ButtonGroup securityButtonGroup = new ButtonGroup();

    	securityPanel.addLabel("A_P_Security_Desc", "gaptop 10, wrap");

    	securityPanel.addRadioButton("A_P_Remember_password", "gapleft " + levelInset + ", wrap")
    			.setEnabled(!LockDown.isLocked("security"))
    			.setButtonGroup(securityButtonGroup).setName(RADIO_REMEMBER_RDB).getComponent()
    			.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setSecurityLevel(0);
				securityWarningLabel.setVisible(false);
			}
		});

    	securityPanel.addRadioButton("A_P_Prompt_restore", "gapleft " + levelInset + ", wrap")
    			.setEnabled(!LockDown.isLocked("security"))
    			.setButtonGroup(securityButtonGroup).setName(RADIO_RESTORE_RDB).getComponent()
    			.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setSecurityLevel(1);
				securityWarningLabel.setVisible(true);
			}
		});

    	// Unlike the other two radios, this one is also disabled when the inherited locked flag is
    	// set.
    	securityPanel.addRadioButton("A_P_Prompt_backup_restore", "gapleft " + levelInset + ", wrap")
    			.setEnabled(!locked && !LockDown.isLocked("security"))
    			.setName(RADIO_BACKUP_RESTORE_RDB).setButtonGroup(securityButtonGroup).getComponent()
    			.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setSecurityLevel(2);
				securityWarningLabel.setVisible(true);
			}
		});
    	
        this.securityWarningLabel = securityPanel.addHtmlLabel("A_P_Security_Warning", "gapleft " + (levelInset + radiobuttonInset))
        		.setBold()
        		.getComponent();

        // Sets the starting selection from the stored level.
        setLevel(UserSetting.SECURITY_LAST_LEVEL.getInt(userSettings));
    }

    /**
     * Takes the first selected radio as the new level, falling back to 0 when none is selected;
     * when it equals the stored level no task is started and the map keeps what the form produced.
     */
    private void getSecurityOption(GuiManager manager, Map<String, Object> values) {
        int newLevel;
        int currentLevel = UserSetting.SECURITY_LAST_LEVEL.getInt(this.userSettings);

        if(Cast.toBoolean(manager.getValue(RADIO_REMEMBER_RDB))) {
            newLevel = 0;
        } else if (Cast.toBoolean(manager.getValue(RADIO_RESTORE_RDB))) {
        	newLevel = 1;
        } else if (Cast.toBoolean(manager.getValue(RADIO_BACKUP_RESTORE_RDB))) {
        	newLevel = 2;
        } else {
            newLevel = 0;
        }

		// Notify backup agent about level change
		if (newLevel != currentLevel) {
			// The task cannot be cancelled, and only a success writes newLevel into values; there
			// is no error override, so a failed task leaves the level in the map unchanged.
			new RemoteTaskRunner()
				.setDialogTitle(Shortcuts.$S("A_P_Applying_security_change"))
				.setCancelAllowed(false)
				.setPopupLocation(this)
				.setRemoteTaskStarter(new ExExpression<String>() {
					@Override
					public String invoke() throws Exception {
						// The password is read when the task starts, not when the page was built.
						String password = Manager.getInstance().getCoreFactory().getAccountSettings().getProperty(AccountSetting.PASSWORD.getPropertyCode());
						return RpcFacade.client(AccessControlXmlRpc.class).startChangeAccessLevelTask(newLevel, password);
					}
				})
				.setResultHandler(new TaskResultHandler() {
					@Override
					public boolean handleSuccess(String trackingId, TaskSuccessResult result) {
						UserSetting.SECURITY_LAST_LEVEL.setValue(values, newLevel);
						return true;
					}
				})
				.run();
		}
 	}

	private void displaySecurityOption(Map<String, Object> values) {
		// Reads the level from the given map rather than from userSettings.
		setLevel(UserSetting.SECURITY_LAST_LEVEL.getInt(values));
	}

	/**
	 * Passes the settings to the nearest ancestor that is a {@link SettingsRetrievedListener}.
	 */
	private void refresh(Map<String, Object> profiledSettings) {
		// Walks up the parent chain; if no ancestor is a SettingsRetrievedListener the settings
		// are dropped without notice.
		Component cmp = this.getParent();

		while(null!=cmp && !(cmp instanceof SettingsRetrievedListener)) {
			cmp = cmp.getParent();
		}

		if(cmp instanceof SettingsRetrievedListener)
			((SettingsRetrievedListener)cmp).handleSettingsRetrieved(profiledSettings);
	}

    /**
     * The stored limit is in megabytes: "2048" gives 2048 * 1024 * 1024 = 2147483648 bytes before
     * formatting. A missing value shows "unknown", and a non-numeric one shows an error dialog and
     * then "unknown". It reads userSettings, not the map passed to setValues.
     */
    private void displayAccountLimit() {
        String accountLimitStr = UserSetting.BACKUP_ACCOUNT_LIMIT.getString(userSettings);
        if(accountLimitStr == null) {
    		accountLimitStr = Shortcuts.$S("unknown");
    	} else {
    		try {
    			long accountLimitInMB = Long.parseLong(accountLimitStr);
    			// The multiplication is done in long, so large megabyte counts do not overflow int
    			// arithmetic.
    			long accountLimitInBytes = accountLimitInMB * 1024 * 1024;
    			accountLimitStr = FormatUtils.formatDiskSize(accountLimitInBytes);
    		} catch(NumberFormatException e) {
    			JOptionPane.showMessageDialog(this,
    					"Invalid current account size setting: " + accountLimitStr,
    					Shortcuts.$S("Error"),
    					JOptionPane.ERROR_MESSAGE);
    			accountLimitStr = Shortcuts.$S("unknown");
    		}
    	}
        accountInfoPanel.setAccountLimit(accountLimitStr);
    }

    
    /**
     * Start remote task to update the user's account limit setting.
     */
    private void retrieveAccountSettings() {
		// Both the error and success paths ask the service to check for updates; only success
		// refreshes the page.
		new RemoteTaskRunner()
			.setDialogTitle(Shortcuts.$S("A_P_Updating_account_limit"))
			.setPopupLocation(this)
			.setCancelAllowed(false)
			.setRemoteTaskStarter(new ExExpression<String>() {
				@Override
				public String invoke() throws Exception {
					return RpcFacade.client(AccountXmlRpc.class).startRetrieveSettingsTask();
				}
			})
			.setResultHandler(new TaskResultHandler() {
				@Override
				public void handleError(String trackingId, TaskErrorResult error) {
					Manager.getInstance().getService().checkForUpdate();
				}
				
				@Override
				public boolean handleSuccess(String trackingId, TaskSuccessResult result) {
					Manager.getInstance().getService().checkForUpdate();
					// The result is cast through Object to the concrete success type; a task
					// returning another result type would throw here.
					RetrieveSettingsSuccess retrieveSettingsDto = (RetrieveSettingsSuccess) (Object) result;
					
		    		Map<String, Object> profiledSettings = new HashMap<String, Object>();
		    		
		    		// A null profile still leads to refresh being called, with an empty map.
		    		Profile p = retrieveSettingsDto.getProfile();
		    		if(p!=null) {
		    			for(KeyValuePair kvp : p.getSettings())
		    				profiledSettings.put(kvp.getKey(), kvp.getValue());
		    		}

		    		refresh(profiledSettings);
		    		
					// The limit from the task goes straight to formatDiskSize, without the
					// megabyte scaling used in displayAccountLimit.
					accountInfoPanel.setAccountLimit(FormatUtils.formatDiskSize(retrieveSettingsDto.getAccountLimit()));
					accountInfoPanel.setAccountServerName(retrieveSettingsDto.getAccountServerName());
					accountInfoPanel.setGroupName(retrieveSettingsDto.getGroupName());
					accountInfoPanel.setAccountName(retrieveSettingsDto.getAccountName());
					return true;
				}
			})
			.run();
	}

    
    /**
     * Any exception from the listener is swallowed, so callers get null both on failure and when
     * no password is returned.
     */
    private String getDbPassword() {
		try {
			OptionPanelEvent request = new OptionPanelEvent(this);
			return listener.requestPassword(request);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Notifies the listener only when the password really changed. If both are non-null it
	 * compares with equals, so "a" to "a" sends nothing. If either is null it compares references,
	 * so null to "x" or "x" to null notifies, and null to null does not.
	 */
	private void changePassword() {
		String password = getDbPassword();
		// mode 0: change password
		AccountChangeDialog ac =
				new AccountChangeDialog((JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this),
						0,
						password);
		ac.setVisible(true);
		String newPwd = ac.getDBpassword();
		if(    (password != null && newPwd != null)) {
			if(!password.equals(newPwd)) {
				listener.passwordChanged(new OptionPanelEvent(this, newPwd));
			}
		} else if(password != newPwd) {
			listener.passwordChanged(new OptionPanelEvent(this, newPwd));
		}
	}

	/**
	 * Mode 1 opens the same dialog for a key change. A null current key never triggers a
	 * notification, whatever the dialog returns.
	 */
	private void changeKey() {
		String key = getDbPassword();
		// mode 1: change key
		AccountChangeDialog ac =
				new AccountChangeDialog((JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, this),
						1,
						key);
		ac.setVisible(true);
		if(key != null && !key.equals(ac.getDBpassword())) {
			listener.passwordChanged(new OptionPanelEvent(this, ac.getDBpassword()));
		}
	}

	/**
	 * The radio selection is deferred to the event queue, but the warning label is updated at
	 * once. A value outside 0 to 2, such as 3, selects no radio yet still shows the warning.
	 */
	private void setLevel(final int val) {
		final GuiManager mgr = new GuiManager(this, true);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				switch(val) {
					case 0: {
						mgr.setValue(RADIO_REMEMBER_RDB, Boolean.TRUE);
						break;
					}
					case 1: {
						mgr.setValue(RADIO_RESTORE_RDB, Boolean.TRUE);
						break;
					}
					case 2: {
						mgr.setValue(RADIO_BACKUP_RESTORE_RDB, Boolean.TRUE);
						break;
					}
					default: {
						break;
					}
				}
			}
		});
		securityWarningLabel.setVisible(val != 0);
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.jalvelio.agentconsole.options.pages.AbstractOptionsPanel#getValues()
     */
    public Map<String, Object> getValues() throws Exception {
    	// Security handling runs after the form values are collected, so the success handler
    	// writes the new level into the same map that is returned.
    	GuiManager manager = new GuiManager(this, true);
    	Map<String, Object> result = manager.getValues();
    	getSecurityOption(manager, result);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalvelio.agentconsole.options.pages.AbstractOptionsPanel#setValues(java.util.Map<String, Object>)
     */
    public void setValues(Map<String, Object> values) {
    	// The generic form fill runs first, then the level and limit, which need custom handling,
    	// are redrawn.
    	GuiManager manager = new GuiManager(this, true);
    	manager.setValues(values);
    	displaySecurityOption(values);
        displayAccountLimit();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalvelio.agentconsole.options.pages.AbstractOptionsPanel#cleanOldSettings(java.util.Map<String,Object>)
     */
	@Override
	public void cleanOldSettings(Map<String, Object> endUserSettings) {
		// nothing needed
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.jalvelio.agentconsole.options.pages.AbstractOptionsPanel#enableControls()
     */
    public void enableControls() {
    }

	/**
	 * Registers the page under its title key and help page; each createPanel call builds a new
	 * page bound to the given settings.
	 */
	public static OptionPanelFactory FACTORY = new AbstractOptionPageFactory("A_O_D_Account", "backupaccountpage.html") {
			public JComponent createPanel(GuiManager manager, OptionPanelListener listener, UserSettings settings, EventBus bus) {
				return new BackupAccountPage(manager, listener, settings);
			}
	};

}
