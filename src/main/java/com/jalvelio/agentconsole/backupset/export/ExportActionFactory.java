/*
 * Lazily builds one shared Swing action that asks for a destination file and sends it to the
 * Manager as a "selection export" command. Any failure is shown to the user in a message dialog.
 */
package com.jalvelio.agentconsole.backupset.export;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.util.Shortcuts;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ExportActionFactory {

	private static Action exportAction = null;
		
	/**
	 * Synchronized, so concurrent first calls create just one action. The frame from that first
	 * call is captured and used for all later dialogs.
	 */
	public static synchronized Action getExportAction(final JFrame frame) {
		if(exportAction!=null) {
			return exportAction;
		}

		return exportAction = new AbstractAction(Shortcuts.$S("E_S_Export_Selection")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fileChooser = new ExportFileChooser();
				
				if(fileChooser.showSaveDialog(frame)==JFileChooser.APPROVE_OPTION) {
					try {
						String result = Manager.getInstance().icli("selection export \"%s\"", fileChooser.getSelectedFile().getAbsolutePath());

			            // A reply whose text contains "Error" counts as a failure and is rethrown,
			            // so the catch below reports it like any other exception.
			            if (result.contains("Error")) {
			            	throw new IOException(result);
			            }
			            
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(frame, Shortcuts.$S("Error") + ":" + ex.getMessage());
					}				
				}
			}
		};
		
	}
}
