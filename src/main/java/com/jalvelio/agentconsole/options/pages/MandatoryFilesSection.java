package com.jalvelio.agentconsole.options.pages;

import com.jalvelio.agentconsole.filters.MandatoryFilesListLoader;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.gui.DialogIconUpdate;
import com.jalvelio.util.gui.GridBagConstraintsBuilder;
import com.jalvelio.util.gui.InfoLabel;
import com.jalvelio.util.gui.guimanager.FormManagerI;
import com.jalvelio.util.gui.guimanager.JComponentBuilder;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.type.Cast;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Manages a section containing settings of mandatory files.
 *
 */
class MandatoryFilesSection implements FormManagerI
{
    /**
     * Parent for the file chooser dialog.
     */
    private final JComponent page;
    private final JComponentBuilder<JPanel> builder;

    private final DefaultListModel mfListModel = new DefaultListModel();
    private final JList mfList = new JList(mfListModel);

    /**
     * Each list entry is saved under this prefix plus its 1-based position, e.g.
     * "mandatory.file.1", "mandatory.file.2".
     */
    private static final String MANDATORY_FILE_KEY_PREFIX = "mandatory.file.";

    /**
     * @param page owner page
     * @param builder component to be filled with all the controls belonging to the section
     */
    public MandatoryFilesSection(JComponent page, JComponentBuilder<JPanel> builder)
    {
        this.page = page;
        this.builder = builder;

        build();
    }

    /**
     * Builds the section
     */
    private void build()
    {
        builder.setLayout(new MigLayout("fillx, ins 0", "[fill]", "[]10[]"));

        builder.add(new InfoLabel(Shortcuts.$S("M_F_P_Desc"))
        {
            {
                // Plain font style instead of the default one
                setFont(getFont().deriveFont(Font.PLAIN));
            }
        }, "span");

        JScrollPane scrollPane = new JScrollPane(mfList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED)
        {
            public Dimension getPreferredSize()
            {
                // Request only the minimum width, leaving the rest of the horizontal space
                // to the sibling components/buttons
                return new Dimension(super.getMinimumSize().width, super.getPreferredSize().height);
            }
        };

        // split puts the button panel in the same cell, to the right of the list.
        builder.add(scrollPane, "split, grow, h 100");

        // The returned builder wraps the new panel, which receives the buttons.
        buildButtonPanel(builder.<JPanel>add(new JPanel(), "aligny top, wrap"));
    }

    /**
     * Adds buttons to the given panel
     *
     * @param buttonPanel panel to be filled with the buttons (with grid bag layout)
     */
    private void buildButtonPanel(JComponentBuilder<JPanel> buttonPanel)
    {
        buttonPanel.setGridBagLayout();

        GridBagConstraintsBuilder con = GridBagConstraintsBuilder.getPanelColumnConstraints().weightY(0);
        
        buttonPanel.addButton("M_F_P_Add", con).getComponent().addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                addNewEntry();
            }
        });

        buttonPanel.addButton("M_F_P_Remove", con).getComponent().addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                removeSelectedEntries();
            }
        });

        // Add "filler"
        buttonPanel.add(new JPanel(), con.weightY(1).remainder());
    }

    /**
     * Lets the user select files to be added to the list
     */
    private void addNewEntry()
    {
        int choice;
        JFileChooser        chooser;

        chooser = new JFileChooser();

        if (OperatingSystem.isWinVistaPlus())
        {
            DialogIconUpdate.update(chooser);
        }
        
        // Hidden files are listed too so they can be chosen, and several files can be picked at
        // once.
        chooser.setFileHidingEnabled(false);
        chooser.setMultiSelectionEnabled(true);

        choice = chooser.showOpenDialog(page);

        if (choice == JFileChooser.APPROVE_OPTION)
        {
            // The chosen files go to MandatoryFilesListLoader together with the list model. The
            // loader runs later on the event dispatch thread, after this handler returns.
            SwingUtilities.invokeLater(new MandatoryFilesListLoader(chooser.getSelectedFiles(), mfListModel));
        }
    }

    /**
     * Removes all selected entries in the mandatory files list
     */
    private void removeSelectedEntries()
    {
        int indices[];

        indices = mfList.getSelectedIndices();

        // Walk from the highest index down, because getSelectedIndices is ascending and each
        // removal shifts later items up. With {1, 3}, removing 1 first would move the item at 3 to
        // 2.
        for (int i = indices.length - 1; i > -1; i--)
        {
            mfListModel.removeElementAt(indices[i]);
        }
    }

    /**
     * Determines if the given value corresponds to a mandatory file list entry
     *
     * @param key setting key
     *
     * @return true if the value corresponds to a mandatory file list entry
     */
    private boolean isMandatoryFileKey(String key)
    {
        String index;

        // A key matches only if the prefix is followed by one or more digits. lang3 isNumeric
        // rejects an empty suffix and signs, so "mandatory.file." and "mandatory.file.-1" are
        // skipped.
        if (!key.startsWith(MANDATORY_FILE_KEY_PREFIX))
        {
            return false;
        }   

        index = key.substring(MANDATORY_FILE_KEY_PREFIX.length());

        return StringUtils.isNumeric(index);
    }

    /**
     * Returns the file index encoded in a mandatory file list entry key
     *
     * @param key setting key
     *
     * @return index associated to the file in the mandatory list
     */
    private int getMandatoryFileIndex(String key)
    {
        // Call only after isMandatoryFileKey has returned true for the key.
        return Integer.parseInt(key.substring(MANDATORY_FILE_KEY_PREFIX.length()));
    }

    /** {@inheritDoc} */
    public void cleanOldSettings(Map<String,Object> values)
    {
        // Removing through the iterator deletes from the caller's map in place without a
        // ConcurrentModificationException.
        for (Iterator<String> iterator = values.keySet().iterator(); iterator.hasNext(); )
        {
            String key = iterator.next();

            if (isMandatoryFileKey(key))
            {
                iterator.remove();
            }
        }
    }

    /** {@inheritDoc} */
    public Map<String,Object> getValues() throws Exception
    {
        // Positions are renumbered 1..n on every save, so gaps collapse: entries loaded from keys
        // 2 and 5 are saved as 1 and 2.
        Map<String,Object> result = new HashMap<String,Object>();
        
        for (int i = 0; i < mfListModel.size(); i++)
        {
            result.put(MANDATORY_FILE_KEY_PREFIX + (i + 1), Cast.toString(mfListModel.elementAt(i)));
        }

        return result;
    }

    /** {@inheritDoc} */
    public void setValues(Map<String,Object> values)
    {
        // TreeMap sorts by numeric index, so entry 10 follows 9 rather than 1. Null or blank names
        // are skipped, and a non-String value throws ClassCastException. Keys that parse to the
        // same number, such as "01" and "1", keep only one entry.
        SortedMap<Integer,String> sorted = new TreeMap<Integer,String>();
        
        for (Map.Entry<String,Object> entry : values.entrySet())
        {
            String fileName;
            
            if (!isMandatoryFileKey(entry.getKey()))
            {
                continue;
            }

            fileName = (String) entry.getValue();
            if (StringUtils.isNotBlank(fileName))
            {
                sorted.put(getMandatoryFileIndex(entry.getKey()), fileName);
            }
        }

        // Entries are appended; the list model is not cleared first.
        for (String fileName : sorted.values())
        {
            mfListModel.addElement(fileName);
        }
    }

    /** {@inheritDoc} */
    public void enableControls()
    {
    }
}
