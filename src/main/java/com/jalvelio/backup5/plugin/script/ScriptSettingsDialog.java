/*
 * Shows a modal dialog that lists the plugin's script actions in a two-column table (an enabled
 * checkbox, then the script) and lets the user add, edit and delete them. Rows come from
 * ScriptPlugin.loadScriptActions and are stored in actionData, a Vector of two-element row vectors
 * that actionModel wraps. The Add, Edit and Delete handlers change that shared data and refresh
 * the model. On OK, validateForm first saves the current user settings; only if that write
 * succeeds does save() rewrite the numbered script keys and the count key and save again. Cancel
 * or Escape only disposes the dialog, and isModified tells callers whether OK completed.
 */
package com.jalvelio.backup5.plugin.script;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.gui.ButtonPanel;
import com.jalvelio.util.gui.GlobalEscapeListener;
import com.jalvelio.util.gui.GuiFactory;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Script Settings dialog.
 */
public class ScriptSettingsDialog extends JDialog implements ActionListener
{
    /**
     * Table storing script actions.
     */
    private JTable actionTable;

    /**
     * Backing data for the action table.
     */
    private Vector<Vector<Object>> actionData;
    
    /**
     * Wraps actionData; column 0 holds the enabled Boolean and column 1 the ScriptAction object.
     */
    ScriptActionTableModel actionModel;

    private JButton addBt;
    private JButton deleteBt;
    private JButton editBt;

    /**
     * Minimum and preferred size of the table's scroll pane, in pixels.
     */
    private static final Dimension DEFAULT_DIMENSION = new Dimension(200, 80);
    
    /**
     * Whether the user clicked OK.
     */
    private boolean modified = false;
    
    public ScriptSettingsDialog(JFrame owner)
    {
        super(owner);
        // init builds and packs the dialog before it is centred, so centring uses the packed size.
        init();
        setLocationRelativeTo(owner);
    }
    
    public ScriptSettingsDialog(Dialog owner)
    {
        super(owner);
        init();
        setLocationRelativeTo(owner);
    }

    private void init()
    {
        /* Bind the escape key to close this dialog */
        new GlobalEscapeListener(this, true);

        setTitle("Scripting settings");
        // Because the dialog is modal, setVisible(true) blocks until the dialog is disposed, so
        // isModified can be read as soon as it returns.
        setModal(true);
        initComponent();
        pack();        
    }

    /**
     * Initialize the GUI of this dialog.
     */
     protected void initComponent() 
     {
         Manager.getInstance().getCoreFactory().getUserSettings();
         
         JPanel content = new JPanel(new BorderLayout());
         content.setBorder(GuiFactory.createEmptyBorder());
         // This dialog is passed in as the listener; actionPerformed handles the "OK_ACTION" and
         // "CANCEL_ACTION" commands.
         ButtonPanel buttons = ButtonPanel.createOkCancelPanel(this);
         content.add(buttons, BorderLayout.SOUTH);
         this.setContentPane(content);
         
         JPanel actionPanel = new JPanel();
         actionPanel.setBorder(GuiFactory.createTitledBorder(" Scripts "));
         
         GridBagLayout gb = new GridBagLayout();
         GridBagConstraints c = new GridBagConstraints();
         actionPanel.setLayout(gb);
         
         // Returning Boolean for column 0 makes JTable use its checkbox renderer and editor there;
         // other columns keep whatever class the model reports.
         actionTable = new JTable()
         {
             @Override
             public Class<?> getColumnClass(int column)
             {
                 Class<?> cls = super.getColumnClass(column);
                 if(column == 0)
                     cls = Boolean.class;
                 
                 return cls;
             }             
         };
         actionTable.setDefaultRenderer(ScriptAction.class, new ScriptActionRenderer());

         actionData = new Vector<Vector<Object>>();
         String [] tableColumns = { " ",  "Script Name" };
         // Only the enabled checkbox can be edited in place; script details change only through
         // the Edit dialog.
         actionModel = new ScriptActionTableModel(actionData, tableColumns)
         {
             public boolean isCellEditable(int rowIndex, int columnIndex) 
             {
                 if(columnIndex == 0)
                 {
                     return true;
                 }
                 return false;
             }                          
         };
         actionTable.setModel(actionModel);

         /*
          * Adjust initial table column widths
          */     
         int [] columnWidths = new int[] {20, 180};
         // Sets preferred widths of 20 and 180 pixels for the two columns.
         for(int i = 0; i < columnWidths.length; i++)
         {
             actionTable.getColumnModel().getColumn(i).setPreferredWidth(columnWidths[i]);
         }
         
         /* Enabled column is fixed size, can't be resized */
         actionTable.getColumnModel().getColumn(0).setMaxWidth(20);
         actionTable.getColumnModel().getColumn(0).setPreferredWidth(20);
         actionTable.getColumnModel().getColumn(0).setMinWidth(20);
         
         JScrollPane sp = new JScrollPane(actionTable);
                  
         addBt = new JButton("Add");
         addBt.setMnemonic(addBt.getText().charAt(0));
         addBt.setActionCommand("Add");
         addBt.addActionListener(this);
         editBt = new JButton("Edit");
         editBt.setMnemonic(editBt.getText().charAt(0));
         editBt.setActionCommand("Edit");
         editBt.addActionListener(this);
         deleteBt = new JButton("Delete");
         deleteBt.setMnemonic(deleteBt.getText().charAt(0));
         deleteBt.setActionCommand("Delete");
         deleteBt.addActionListener(this);
         
         // The scroll pane spans five grid rows in column 0 and takes all extra space; the buttons
         // go in column 1, rows 0 to 2.
         c.gridheight = 5;
         c.gridwidth = 1;
         c.gridx = 0;
         c.gridy = 0;
         c.fill = GridBagConstraints.BOTH;
         c.weightx = 1;
         c.weighty = 1;
         c.insets = new Insets(2, 2, 2, 2);
         actionPanel.add(sp, c);
         
         // The constraints object is reused, so weights, fill and height must be reset or the
         // buttons would stretch like the table; gridx and insets carry over.
         c.weightx = 0;
         c.weighty = 0;
         c.fill = GridBagConstraints.HORIZONTAL;
         c.gridheight = 1;
         c.gridx = 1;
         actionPanel.add(addBt, c);
         c.gridy = 1;
         actionPanel.add(editBt, c);
         c.gridy = 2;
         actionPanel.add(deleteBt, c);
         
         content.add(actionPanel, BorderLayout.CENTER);
                           
         // Rows are appended straight to actionData before the dialog is shown, so no model change
         // event is fired here.
         loadScriptActions();
         sp.setMinimumSize(DEFAULT_DIMENSION);
         sp.setPreferredSize(DEFAULT_DIMENSION);         
         // A click that lands on the scroll pane outside the table rows clears the selection, so
         // Edit and Delete then report that no script is selected.
         sp.addMouseListener(new MouseAdapter()
         {
             public void mouseClicked(MouseEvent e)
             {
                 actionTable.clearSelection();
             }
         }); 
    }    
    
    
    /**
     * Shows an error and returns false if the settings write fails; on OK this runs before save(),
     * so a failed write keeps the dialog open and no script keys are rewritten.
     */
    private boolean validateForm()
    {
        Manager.getInstance().getCoreFactory().getUserSettings();
        
        /* Save user settings */
        try
        {
            Manager.getInstance().getCoreFactory().saveUserSettings();
        }
        catch(IOException io)
        {
            JOptionPane.showMessageDialog(this, "Failed to save settings", "IO Error", 
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Save all the settings.
     */
    private void save()
    {
        UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
        
        // Keys are 1-based: if numscripts was 3, this removes script.1 through script.3, so a
        // shorter list leaves no stale entries behind.
        int num = settings.getInt("scriptplugin.numscripts", 0);
        if(num > 0)
        {
            for(int i = 0; i < num; i++)
            {
                settings.remove("scriptplugin.script." + (i + 1));
            }
        }
        
        ScriptAction action = null;
        Boolean enabled = null;
        // Row i is stored under key i+1. The checkbox edits only the Boolean in column 0, not the
        // ScriptAction object, so that flag is copied into the action before it is serialized.
        for(int i = 0; i < actionData.size(); i++)
        {
            enabled = (Boolean) actionModel.getValueAt(i, 0);
            action = (ScriptAction) actionModel.getValueAt(i, 1);  
            
            action.setEnabled(enabled.booleanValue());
            settings.setString("scriptplugin.script." + (i + 1), action.buildString());
        }
        
        // Written last and equal to the row count; for example, two rows give numscripts 2 with
        // keys script.1 and script.2.
        settings.setInt("scriptplugin.numscripts", actionData.size());
        
        /* Save user settings */
        try
        {
            Manager.getInstance().getCoreFactory().saveUserSettings();
        }
        catch(IOException io)
        {
            // A failure here only shows a message: actionPerformed ignores the outcome and still
            // closes the dialog.
            JOptionPane.showMessageDialog(this, "Failed to save settings", "IO Error", 
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Loads all the script actions associated with this plugin.
     * 
     */
    private void loadScriptActions()
    {
        // Each action becomes a row of [enabled Boolean, action]. List order sets the row order,
        // which is also the key order when saving.
        List<ScriptAction> list = ScriptPlugin.loadScriptActions();
        
        Iterator<ScriptAction> iter = list.iterator();
        ScriptAction action = null;
        while(iter.hasNext())
        {
            action = iter.next();
            Vector<Object> dataRow = new Vector<Object>(2);            
            dataRow.add(Boolean.valueOf(action.isEnabled()));
            dataRow.add(action);
            actionData.add(dataRow);
        }
    }
    
    private void deleteScriptAction(int row)
    {
        // The row is removed from the backing vector directly, so a full data-changed event is
        // needed for the table to redraw.
        actionData.remove(row);
        this.actionModel.fireTableDataChanged();
        row++;
    }

    private void updateScriptAction(ScriptAction action, int row)
    {
        // Both cells are replaced at the same index, so the script keeps its position and
        // therefore its settings key.
        actionModel.setValueAt(action.isEnabled(), row, 0);
        actionModel.setValueAt(action, row, 1);
    }
    
    private void addScriptAction(ScriptAction action)
    {
        // A new row is appended last, so on save it gets the highest-numbered key.
        Vector<Object> row = new Vector<Object>(2);            
        row.add(Boolean.valueOf(action.isEnabled()));
        row.add(action);
        actionData.add(row);
        actionModel.fireTableDataChanged();
    }

    public void actionPerformed(ActionEvent e)
    {
        String c = e.getActionCommand();
        // Cancel writes nothing, so any table changes are discarded.
        if (c.equals("CANCEL_ACTION")) 
        {
            setVisible(false);
            dispose();
        }
        else if (c.equals("OK_ACTION"))
        {
            if (validateForm() == false)
            {
                // do not close dialog if settings could not be saved
                return;
            }
            // Set before save(), so it is true even if save()'s own write later fails.
            modified = true;
            save();
            setVisible(false);
            dispose();
        }
        else if (c.equals("Add"))
        {
            AddActionDialog dialog = new AddActionDialog(this);
            dialog.setTitle("Add new script");
            dialog.setVisible(true);
            if (!dialog.isCanceled())
            {
                addScriptAction(dialog.getScriptAction());
            }
        }
        else if (c.equals("Edit"))
        {
            // No row sorter is installed, so the selected view row is the same index as the model
            // row used by updateScriptAction and deleteScriptAction.
            int idx = actionTable.getSelectedRow();
            if (idx < 0)
            {
                JOptionPane.showMessageDialog(this, "No script selected", "Error",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            ScriptAction action = (ScriptAction) actionTable.getValueAt(idx, 1);
            // The dialog is pre-filled with the selected action; the row is replaced only if the
            // user does not cancel.
            AddActionDialog dialog = new AddActionDialog(this, action);
            dialog.setTitle("Edit script");
            dialog.setVisible(true);
            if (!dialog.isCanceled())
            {
                updateScriptAction(dialog.getScriptAction(), idx);
            }
        }
        else if (c.equals("Delete"))
        {
            int idx = actionTable.getSelectedRow();
            if (idx < 0)
            {
                JOptionPane.showMessageDialog(this, "No script selected", "Error",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            ScriptAction action = (ScriptAction) actionModel.getValueAt(idx, 1);
            // The prompt shows the script's name, and only the Yes answer deletes the row.
            int confirm = JOptionPane.showConfirmDialog(this,
                    "Are you sure you wish to delete script '" + action.getName() + "'?",
                    "Confirm Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (confirm == JOptionPane.YES_OPTION)
            {
                deleteScriptAction(idx);
            }
        }
    }
    
    /**
     * Indicates whether this dialog has been modified from its original state.
     * 
     * @return true if the user confirmed the dialog with OK
     */
    public boolean isModified()
    {
        return modified;
    }
}
