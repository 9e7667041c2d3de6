/*
 * Check box menu item built from a Swing Action, which supplies its text and handles its clicks.
 * It is marked as a SelectionAction and takes its equality and hashing from MenuUtils.
 */
package com.jalvelio.agentconsole.backup.menuitems;

import com.jalvelio.agentconsole.backup.MenuUtils;
import com.jalvelio.agentconsole.backup.actions.SelectionAction;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * Generic menu item that supports plugins
 */
public class SelectCheckBoxMenuItem extends JCheckBoxMenuItem implements SelectionAction {
    public SelectCheckBoxMenuItem(Action action)
    {
        super(action);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Kept paired with equals so that both come from MenuUtils, as hash-based collections
        // require.
        return MenuUtils.getHashCode(this);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object ref)
    {
        return MenuUtils.isEqual(this, ref);
    }
}
