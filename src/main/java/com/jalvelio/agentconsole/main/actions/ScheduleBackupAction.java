/*
 * Opens the options dialog on the backup schedule page and, after setVisible(true) returns,
 * refreshes the backup selection and backup-set panels. Two file-select view settings are compared
 * before and after the dialog to decide whether table columns are rebuilt. The finally block
 * detaches the option listener and passes the stored security level to the main window. Both
 * therefore happen even if a refresh throws.
 */
package com.jalvelio.agentconsole.main.actions;

import com.jalvelio.agentconsole.backup.BackupSelectionPanel;
import com.jalvelio.agentconsole.backup.DetailTableRefreshAction;
import com.jalvelio.agentconsole.backupset.BackupSetSelectionPanel;
import com.jalvelio.agentconsole.main.MainWindow;
import com.jalvelio.agentconsole.options.OptionsDialog;
import com.jalvelio.agentconsole.options.pages.BackupSchedulePanel;
import com.jalvelio.agentframework.gui.options.OptionPanelListener;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.util.Shortcuts;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

import org.apache.log4j.Logger;

public class ScheduleBackupAction extends AbstractAction
{
    private static final Logger log = Logger.getLogger(ScheduleBackupAction.class);
    private final JFrame parent;
    private final MainWindow mainWindow;
    private final OptionPanelListener optionPanelListener;
    private final BackupSelectionPanel backupPanel;
    private final BackupSetSelectionPanel backupSetPanel;

    public ScheduleBackupAction(final JFrame parent, final MainWindow mainWindow, final OptionPanelListener optionPanelListener,
            final BackupSelectionPanel backupPanel, final BackupSetSelectionPanel backupSetPanel)
    {
        super(Shortcuts.$S("Schedule"));

        this.parent = parent;
        this.mainWindow = mainWindow;
        this.optionPanelListener = optionPanelListener;
        this.backupPanel = backupPanel;
        this.backupSetPanel = backupSetPanel;
    }

    public void actionPerformed(final ActionEvent ae)
    {
        // Values captured before editing; they are compared below, after the dialog returns.
        final boolean showTypeOld = Shortcuts.$UB(UserSetting.VIEW_FILESELECT_TYPECOLUMN);
        final boolean translateHebrewOld = Shortcuts.$UB(UserSetting.VIEW_FILESELECT_HEBREW);

        final OptionsDialog dlg = OptionsDialog.getInstance(parent);
        dlg.addOptionChangeListener(optionPanelListener);
        try
        {

            // The page is chosen before setVisible, so the dialog opens on the schedule settings.
            // The page is identified by its factory's name.
            dlg.setActivePage(BackupSchedulePanel.FACTORY.getName());
            dlg.setVisible(true);

            final boolean showTypeNew = Shortcuts.$UB(UserSetting.VIEW_FILESELECT_TYPECOLUMN);
            final boolean translateHebrewNew = Shortcuts.$UB(UserSetting.VIEW_FILESELECT_HEBREW);

            // Columns are rebuilt only when either setting flipped. The complete refresh on the
            // next line runs every time.
            if ((showTypeNew != showTypeOld) || (translateHebrewNew != translateHebrewOld))
                backupPanel.resetTableColumns();
            backupPanel.refresh(DetailTableRefreshAction.CompleteRefresh);

            try
            {
                // Refresh errors are logged, not rethrown. A reflective wrapper is unwrapped so
                // the log shows the underlying cause.
                backupSetPanel.refresh();
            }
            catch (final InvocationTargetException e)
            {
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
            // Read after the dialog, so a security level changed there reaches the main window,
            // even when refreshing failed.
            final int securityLevel = Shortcuts.$UI(UserSetting.SECURITY_LAST_LEVEL);
            mainWindow.setSecurityLevel(securityLevel);
        }
    }
}
