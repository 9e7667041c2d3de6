package com.jalvelio.backup5.plugin.script;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * The table of script actions: an "enabled" check box column and the action itself.
 */
public class ScriptActionTableModel extends DefaultTableModel
{
    private static final long serialVersionUID = 1L;

    public ScriptActionTableModel(Vector<Vector<Object>> data, String[] columns)
    {
        super(data, new Vector<Object>(Arrays.asList(columns)));
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        return column == 0 ? Boolean.class : ScriptAction.class;
    }
}
