/*
 * Opens the options dialog and, after setVisible(true) returns, refreshes the backup selection,
 * restore and backup-set views so changed settings show up. Two file-select view settings are read
 * before and after the dialog, and table columns are rebuilt only if either changed. The option
 * listener is attached only for this opening. It is removed in the finally block, so it is
 * detached even when a refresh throws.
 */
package com.jalvelio.agentconsole.main.actions;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentconsole.backup.DetailTableRefreshAction;
import com.jalvelio.agentconsole.backupset.BackupSetSelectionPanel;
import com.jalvelio.agentconsole.options.OptionsDialog;
import com.jalvelio.agentconsole.restore.RestorePanel;
import com.jalvelio.agentframework.gui.options.OptionPanelListener;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.util.Shortcuts;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

import org.apache.log4j.Logger;

public class OptionsAction extends AbstractAction
{
    private static final Logger log = Logger.getLogger(OptionsAction.class);
    private final JFrame parent;
    private final OptionPanelListener optionPanelListener;
    private final BackupSelectionPanel backupSelectionPanel;
    private final BackupSetSelectionPanel backupSetSelectionPanel;
    private final RestorePanel restorePanel;

    public OptionsAction(final JFrame parent, final OptionPanelListener optionPanelListener, final BackupSelectionPanel backupPanel,
            final BackupSetSelectionPanel backupSetSelectionPanel, final RestorePanel restorePanel)
    {
        super(Shortcuts.$S("Options"));

        this.parent = parent;
        this.optionPanelListener = optionPanelListener;
        this.backupSelectionPanel = backupPanel;
        this.backupSetSelectionPanel = backupSetSelectionPanel;
        this.restorePanel = restorePanel;
    }

    public void actionPerformed(final ActionEvent ae)
    {
        // Snapshot of the type-column and Hebrew settings taken before editing. It is compared
        // after the dialog to decide whether the table columns need rebuilding.
        final boolean showTypeOld = Shortcuts.$UB(UserSetting.VIEW_FILESELECT_TYPECOLUMN);
        final boolean translateHebrewOld = Shortcuts.$UB(UserSetting.VIEW_FILESELECT_HEBREW);

        final OptionsDialog dlg = OptionsDialog.getInstance(parent);
        dlg.addOptionChangeListener(optionPanelListener);
        try
        {

            dlg.setVisible(true);

            final boolean showTypeNew = Shortcuts.$UB(UserSetting.VIEW_FILESELECT_TYPECOLUMN);
            final boolean translateHebrewNew = Shortcuts.$UB(UserSetting.VIEW_FILESELECT_HEBREW);

            // Example: type column off before and on after, so the columns are reset. If both
            // values are unchanged, the columns are kept, but filters and data are still refreshed
            // below.
            if ((showTypeNew != showTypeOld) || (translateHebrewNew != translateHebrewOld))
                backupSelectionPanel.resetTableColumns();
            // Filters are reset and a complete refresh runs after every close, whether or not
            // anything was changed in the dialog.
            backupSelectionPanel.resetGlobalFilters();
            backupSelectionPanel.refresh(DetailTableRefreshAction.CompleteRefresh);
            restorePanel.refreshTableModel();

            try
            {
                // The backup-set panel may be null, in which case its refresh is skipped.
                if (backupSetSelectionPanel != null)
                    backupSetSelectionPanel.refresh();
            }
            catch (final InvocationTargetException e)
            {
                // Reflection-wrapped failures are logged by their underlying cause, and any other
                // exception is logged as is. A failed backup-set refresh therefore never ends the
                // action early.
                log.error("Could not refresh backup set selection panel", e.getTargetException());
            }
            catch (final Exception e)
            {
                log.error("Could not refresh backup set selection panel", e);
            }
        }
        finally
        {
            dlg.removeOptionChangeListener(optionPanelListener);
        }
    }
}
