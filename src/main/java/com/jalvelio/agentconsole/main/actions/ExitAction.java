/*
 * Menu action labelled with the "Exit" text from $S that hands all shutdown work to the main
 * window's doExit.
 */
package com.jalvelio.agentconsole.main.actions;

import com.jalvelio.agentconsole.main.MainWindow;
import com.jalvelio.agentframework.util.Shortcuts;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExitAction extends AbstractAction
{
    private final MainWindow mainWindow;

    public ExitAction(MainWindow mainWindow)
    {
        super(Shortcuts.$S("Exit"));
        this.mainWindow = mainWindow;
    }

    public void actionPerformed(ActionEvent ae)
    {
        mainWindow.doExit();
    }
}
