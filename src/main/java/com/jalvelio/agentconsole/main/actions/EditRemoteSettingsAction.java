/*
 * Shows the RPC settings dialog built by the main window; a null dialog means none is available
 * and the event is ignored.
 */
package com.jalvelio.agentconsole.main.actions;

import com.jalvelio.agentconsole.main.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

public class EditRemoteSettingsAction implements ActionListener {
    private final MainWindow mainWindow;

    public EditRemoteSettingsAction(MainWindow mainWindow){
        this.mainWindow = mainWindow;
    }

    public void actionPerformed(ActionEvent e){
        JDialog dialog = mainWindow.createRPCSettingsDialog();

        if(dialog == null)
            return;

        dialog.setVisible(true);
    }
}
