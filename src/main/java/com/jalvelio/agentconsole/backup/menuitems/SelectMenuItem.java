/*
 * Plain menu item configured from a Swing Action and marked as a SelectionAction; unlike the check
 * box variant, it keeps identity equality.
 */
package com.jalvelio.agentconsole.backup.menuitems;

import com.jalvelio.agentconsole.backup.actions.SelectionAction;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * Generic menu item that supports plugins
 */
public class SelectMenuItem extends JMenuItem implements SelectionAction {
    public SelectMenuItem(Action action)
    {
        super(action);
    }
}
