/*
 * Opens, re-points or closes the help pane in the main window, always on the main-menu help page.
 * Help is toggled only when the event comes from the help button; any other source forces help on.
 * Afterwards the button's selected state is set to the window's help flag, which this action both
 * reads and writes.
 */
package com.jalvelio.agentconsole.main.actions;

import com.jalvelio.agentconsole.main.MainWindow;
import com.jalvelio.agentframework.util.Shortcuts;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JSplitPane;

public class HelpAction extends AbstractAction
{
    private static final String HELP_URL_MAIN = "help/mainmenu.html";
    private final MainWindow mainWindow;
    private final JButton helpButton;
    private final JSplitPane hsplit;

    public HelpAction(final MainWindow mainWindow, final JButton helpButton, final JSplitPane hsplit)
    {
        super(Shortcuts.$S("Help"));
        this.mainWindow = mainWindow;
        this.helpButton = helpButton;
        this.hsplit = hsplit;
    }

    public void actionPerformed(final ActionEvent ae)
    {
        // The pane is closed only when help is already showing and the help button itself fired.
        // Any other source falls through and opens or re-points the pane instead.
        if ((mainWindow.isHelpActive()) && (ae.getSource() == helpButton))
        {
            mainWindow.removeHelpPane();
        }
        else
        {
            // The first use creates the pane. Later uses reuse the existing panel, point it at the
            // main page and move the split divider to 70% of the split.
            if (mainWindow.getHelpPanel() == null)
            {
                mainWindow.addHelpPane(HELP_URL_MAIN);
            }
            else
            {
                mainWindow.getHelpPanel().setLink(HELP_URL_MAIN);
                hsplit.setDividerLocation(0.7D);
            }
        }
        // Example: with help active and the button clicked, the pane is removed above and the flag
        // flips to false. With help active and a menu event, the pane is re-pointed and the flag
        // stays true.
        if (ae.getSource() == helpButton)
        {
            mainWindow.setHelpActive(!mainWindow.isHelpActive());
        }
        else
        {
            mainWindow.setHelpActive(true);
        }
        // Keeps the toggle button's pressed look in step with the flag.
        helpButton.setSelected(mainWindow.isHelpActive());
    }
}
