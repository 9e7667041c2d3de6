/*
 * Opens the about dialog, passing the main window's current registration flag so the dialog can
 * show registered or evaluation status.
 */
package com.jalvelio.agentconsole.main.about;

import com.jalvelio.agentconsole.main.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

public class AboutAction implements ActionListener {

    private final JFrame parent;
    private final MainWindow mainWindow;

    public AboutAction(JFrame parent, MainWindow mainWindow){
        this.parent = parent;
        this.mainWindow = mainWindow;
    }

    public void actionPerformed(ActionEvent e)
    {
        AboutBox ab = new AboutBox(parent, mainWindow.isRegistered());
        // The dialog is modal, so this call blocks until it closes and the repaint only runs
        // afterwards.
        ab.setVisible(true);
        parent.repaint();
    }

}
