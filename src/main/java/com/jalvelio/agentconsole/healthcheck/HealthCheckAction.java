/*
 * A Swing action opens the health-check dialog only when the connection file exists and otherwise
 * shows an account error. Any exception raised while building or showing the dialog is reported
 * with its message under the same error title.
 */
package com.jalvelio.agentconsole.healthcheck;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import com.jalvelio.agentframework.rez.Files;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class HealthCheckAction extends AbstractAction {

	private final JFrame parent;

	public HealthCheckAction(JFrame owner) {
		super($S("B_5_Health_check"));
		parent = owner;
	}

	public void actionPerformed(ActionEvent e) {
		File conFile = Files.getFile(Files.CONNECTION_FILE);
		if (!conFile.exists()) {
			JOptionPane.showMessageDialog(parent, $S("B_5_Health_check_account_error_msg"), $S("B_5_Health_check_account_error_title"), JOptionPane.ERROR_MESSAGE);
		} else {
			try {
				HealthCheckDialog dialog = new HealthCheckDialog(parent);
				dialog.setVisible(true);
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(parent, ex.getMessage(), $S("B_5_Health_check_account_error_title"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

}
