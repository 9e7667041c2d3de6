/*
 * Swing cell renderer for ScriptAction values. It lets the default renderer set colours and focus,
 * then replaces the text with the action's name, sets a tool tip from its binary and parameters,
 * and greys the cell out for a disabled action.
 */
package com.jalvelio.backup5.plugin.script;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a script action by its name, with its command line as the tool tip.
 */
public class ScriptActionRenderer extends DefaultTableCellRenderer
{
    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column)
    {
        // Called first so selection colours and focus border are set; the text it puts in is then
        // overwritten.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof ScriptAction)
        {
            ScriptAction action = (ScriptAction) value;
            setText(action.getName());
            // The parameters follow the binary after a space, only when they are not null.
            setToolTipText(action.getBinary() + (action.getParams() == null ? "" : " " + action.getParams()));
            setEnabled(action.isEnabled());
        }
        // The same renderer component is reused for every cell, so each property must be set on
        // every call.
        return this;
    }
}
