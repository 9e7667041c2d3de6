package com.jalvelio.agentframework.gui.tasks;

import com.jalvelio.agentframework.localcomms.ClientComms;
import com.jalvelio.util.gui.GuiUtils;

import java.io.IOException;

import javax.swing.JOptionPane;

/** Asks the user, while the service has paused an update of the program, whether the update goes on. */
public class UpdateOptionDlg {

	private final ClientComms comms;

	public UpdateOptionDlg(ClientComms comms) throws IOException {
		if (comms == null) {
			throw new IOException("Not connected to the service");
		}
		this.comms = comms;
	}

	/** Asks; when the user does not want the update, the service cancels it. */
	public void cancelOrContinueUpdate() throws IOException {
		int answer = JOptionPane.showConfirmDialog(null,
				GuiUtils.textOf("UPDATE_OPTION_Message", "The program is being updated. Continue the update?"),
				GuiUtils.textOf("UPDATE_OPTION_Title", "Update in progress"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		if (answer == JOptionPane.NO_OPTION) {
			comms.cancelProcess();
		}
	}
}
