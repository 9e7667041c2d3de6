/*
 * Closes the help pane when the event's command is "X": it unselects the help toggle button,
 * clears the window's help flag and removes the pane. Other commands are ignored, and a null
 * command would throw.
 */
package com.jalvelio.agentconsole.main.actions;

import com.jalvelio.agentconsole.main.MainWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class CloseHelpAction implements ActionListener {

    private final MainWindow mainWindow;
    private final JButton helpButton;

    public CloseHelpAction(MainWindow mainWindow, JButton helpButton){
        this.mainWindow = mainWindow;
        this.helpButton = helpButton;
    }

    public void actionPerformed(ActionEvent e) {
        String action = e.getActionCommand();
        if(action.equals("X")) {
            helpButton.setSelected(false);
            mainWindow.setHelpActive(false);
            mainWindow.removeHelpPane();
        }
    }

}
