/*
 * Tells the user that a locale change needs a restart. The message and title come from the new
 * locale's bundle, with fixed English text used if either key is missing; the dialog has no parent
 * frame.
 */
package com.jalvelio.agentconsole.main;

import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;

import java.util.MissingResourceException;

import javax.swing.JOptionPane;

class AppLocaleChangeListener implements AppLocale.ChangeListener {
	public void appLocaleChanged(AppLocale oldLocale, AppLocale newLocale) {
		String msg, title;
		MessageBundle messages = newLocale.getMainRes();
		try {
			msg = messages.getString("Restart_Needed_Detail");
			title = messages.getString("Restart_Needed");
		}
		catch(MissingResourceException e) {
			msg = "Settings will only take effect the next time the application starts.";
			title = "Restart Needed";
		}
		JOptionPane.showMessageDialog(null, msg, title, JOptionPane.INFORMATION_MESSAGE);		
	}
}
