/*
 * A panel that shows read-only account details as label-and-value pairs. It lists the user name
 * and group in upper case, the storage server host without its port, and optionally an account
 * limit. Initial values come from the core factory's account settings and defaults. The public
 * setters let the owner replace each value later.
 */
package com.jalvelio.agentconsole.account;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.defaultsettings.AppDefaultsI;
import com.jalvelio.agentframework.util.Shortcuts;

import java.awt.Color;
import java.awt.SystemColor;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AccountInfoPanel extends JPanel {
	private final JLabel groupValueLabel;
	private final JLabel accountServerLabel;
	private final JLabel userNameValueLabel;
	private final JLabel accountLimitValueLabel;
	
	
	public AccountInfoPanel(boolean alignValuesRight, boolean showAccountLimit, boolean alternateColour) {
		// Two columns that wrap after each value; with alignValuesRight, a gap of 20 separates the
		// labels from the left-aligned values.
		MigLayout layout = new MigLayout(
				"ins 0, wrap 2",
				alignValuesRight ? "[]20[align left]" : "",
				"");
		setLayout(layout);
		
		AppDefaultsI defaults = Manager.getInstance().getCoreFactory().getDefaults();
		Properties props = Manager.getInstance().getCoreFactory().getAccountSettings();
		String groupname = defaults.getString("GROUP_NAME", Shortcuts.$S("unknown"));
		String username = props.getProperty("suser");
		    
		add(createLabel("A_P_Username"));
		// A missing suser property shows as an empty value instead of throwing.
		userNameValueLabel = addValue("username", username != null ? username.toUpperCase() : "");
		
		add(createLabel("A_P_Backup_Group"));
		groupValueLabel = addValue("groupname", groupname != null ? groupname.toUpperCase() : "");
		
		add(createLabel("A_P_storage_platform_name"));
		accountServerLabel = addValue("storage_platform", getAccountServerName(defaults));
		
		if(showAccountLimit) {
			add(createLabel("A_P_Your_current_account_limit"));
			// Shows the text "MB" until setAccountLimit replaces it.
			accountLimitValueLabel = addValue("accountLimit", "MB");
		} else {
			accountLimitValueLabel = null;
		}
		
		if(alternateColour) {
			setBackground(SystemColor.window);
		}
	}
	

	/**
	 * Returns the host part of SSL_SERVER. For example, "host:443" splits into two parts and
	 * yields "host". A value without a colon is returned unchanged, and an absent value becomes
	 * the empty string.
	 */
	private String getAccountServerName(AppDefaultsI defaults) {
		String storagePlatform = defaults.getString("SSL_SERVER"); //$NON-NLS-1$
		if (storagePlatform == null)
			storagePlatform = ""; //$NON-NLS-1$

		// Strip away the port if present
		String[] serverSplit = storagePlatform.split(":"); //$NON-NLS-1$
		if (serverSplit.length > 1) {
			storagePlatform = serverSplit[0];
		}
		
		return storagePlatform;
	}
	
	
	private static JLabel createLabel(String resourceName) {
		JLabel label = new JLabel(Shortcuts.$S(resourceName));
		// The name is the resource key prefixed with '#', for example "#A_P_Username".
		label.setName("#" + resourceName);
		return label;
	}
	
	private JLabel addValue(String componentName, String value) {
		JLabel valueLabel = new JLabel(value);
		valueLabel.setName("#" + componentName);
		valueLabel.setForeground(Shortcuts.$Clr("options.value.foreground", Color.decode("#1D8080")));
		add(valueLabel);
		return valueLabel;
	}
	
	/**
	 * groupName must not be null, since it is upper-cased directly, like the initial value.
	 */
	public void setGroupName(String groupName) {
		groupValueLabel.setText(groupName.toUpperCase());
	}
	public void setAccountName(String accountName) {
		userNameValueLabel.setText(accountName.toUpperCase());
	}
	public void setAccountLimit(String limit) {
		// Does nothing when the panel was built without the limit row.
		if(accountLimitValueLabel == null) return;
		accountLimitValueLabel.setText(limit);
	}
	public void setAccountServerName(String serverName) {
		accountServerLabel.setText(serverName);
	}
}
