/*
 * Runs or follows a backup through a progress dialog, driven by action commands. "backupended"
 * clears the in-progress flag, and "backupdetected" shows the progress of a backup the service
 * already runs. Any other command, including "backupnow", starts a backup of the active set after
 * asking about resuming. The progressTriggered flag stops a detected backup from opening a second
 * dialog while one is in progress. currentDialog holds the last dialog so one still visible can be
 * hidden first. Hiding a dialog fires exitAction with an "exit" command.
 */
package com.jalvelio.agentconsole.main.actions;

import com.jalvelio.agentconsole.backup.ServiceBackupTask;
import com.jalvelio.agentconsole.icli.IcliCommands;
import com.jalvelio.agentconsole.logviewing.LogPanel;
import com.jalvelio.agentconsole.main.MainWindow;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.core.Service;
import com.jalvelio.agentframework.gui.tasks.GenericProgressDialog;
import com.jalvelio.agentframework.lockdown.LockDown;
import com.jalvelio.agentframework.selection.SelectionTreeI;
import com.jalvelio.agentframework.tasks.CompoundTask;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.gui.HideListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;

public class ServiceBackupAction extends AbstractAction
{
    private static final Logger log = Logger.getLogger(ServiceBackupAction.class);
    private static final long serialVersionUID = -9197063060464083461L;
    /**
     * True while a backup dialog is in progress. A backupended event clears it, and so does the
     * user declining to resume.
     */
    private boolean progressTriggered = false;
    /**
     * The most recent progress dialog. It is replaced on each run rather than cleared.
     */
    private final AtomicReference<GenericProgressDialog> currentDialog = new AtomicReference<GenericProgressDialog>();
    private final JFrame parent;
    private final MainWindow mainWindow;
    private final JTabbedPane tabbedPane;
    private final LogPanel logPanel;
    private final ActionListener exitAction;

    public ServiceBackupAction(final JFrame parent, final MainWindow mainWindow, final JTabbedPane tabbedPane, final LogPanel logPanel, final ActionListener exitAction)
    {
        super(Shortcuts.$S("B_5_Backup_Now"));

        this.parent = parent;
        this.mainWindow = mainWindow;
        this.tabbedPane = tabbedPane;
        this.logPanel = logPanel;
        this.exitAction = exitAction;
    }

    public void actionPerformed(final ActionEvent event)
    {
        // The command must be non-null, since it is compared with equals below.
        final String command = event.getActionCommand();

        // We're making assumptions that only the service will notify us about
        // backupended or backupdetected and ignoring them if the progressTriggered
        // is true and vice versa

        log.debug(command);

        if (command.equals("backupended"))
        {
            progressTriggered = false;
            log.debug("progressTriggered = false");
            // if the log panel is showing, update the log list
            if (tabbedPane.getSelectedComponent() == logPanel)
                logPanel.updateLogList();
            // return to avoid toggling the progressTriggered state for this event
            return;
        }
        else if (command.equals("backupdetected"))
        {
            if (progressTriggered)
            {
                log.debug("BACKUP_DETECTED vetoed - progressTriggered already true");
                return;
            }
        }
        else if (command.equals("backupnow"))
        {
            // Only the explicit backup-now command saves the current selection before the backup
            // starts. Other manual commands skip this step.
            mainWindow.saveSelection();
        }

        final GenericProgressDialog previousDialog = currentDialog.get();
        if (previousDialog != null && previousDialog.isVisible())
        {
            // just in case...
            log.debug("dialogVisible = true - closing");
            previousDialog.setVisible(false);
        }
        // Set before asking about resuming and reset below if the user declines, so that early
        // return leaves the flag false.
        progressTriggered = true;
        log.debug("progressTriggered = true");
        
        if (!command.equals("backupdetected"))
        {
             // A manual backup was requested, ask whether a pending backup should be resumed
             if (!mainWindow.askBackupResume())
             {
                  progressTriggered = false;
                  return;
             }
        }

        log.debug("Setting dialogVisible = true");
        // Server editions show no banner and never block cancelling. Other editions show the
        // banner. They block cancelling only when the cancelbackup lock is on and the current
        // backup info reports "Scheduled : true".
        boolean showBanner = false;
        boolean cannotCancel = false;
        
        if (!Manager.isServerEdition())
        {
            showBanner = true;
            if (LockDown.isLocked("cancelbackup"))
            {
                try
                {
                    // A scheduled backup cannot be cancelled while cancelling is locked
                    if (Manager.getInstance().icli(IcliCommands.CURRENT_BACKUP_INFO.getCommand())
                            .contains("Scheduled : true"))
                    {
                        cannotCancel = true;
                    }
                }
                catch (Exception e)
                {
                    // If the info query fails, cannotCancel stays false and the dialog can still
                    // be cancelled.
                    log.error("Error while doing backup intercept check.", e);
                }
            }
        }

        final GenericProgressDialog dialog = new GenericProgressDialog(parent, Shortcuts.$S("Backup"), true, showBanner);
        dialog.addHideListener(new HideListener()
        {
            public void hidePerformed()
            {
                // Hiding the progress dialog is forwarded to exitAction as an "exit" event whose
                // source is the dialog.
                final ActionEvent actionEvent = new ActionEvent(dialog, 0, "exit");
                exitAction.actionPerformed(actionEvent);
            }
        });

        // Stored before the dialog is shown, so a later event can find it and hide it if it is
        // still visible.
        currentDialog.set(dialog);

        try
        {
            BackupSetId backupSet;

            // A detected backup follows whatever the service is running. Manual runs use the
            // active set from the backup selection tree.
            if (command.equals("backupdetected"))
            {
                final Service service = Manager.getInstance().getService();

                // we only want to show progress and not do anything
                backupSet = service.getCurrentBackup();
            }
            else
            {
                final SelectionTreeI backupService = Manager.getInstance().getCoreFactory().getBackupTreeService();
                backupSet = backupService.getActiveBackupSetID();
            }

            // fall back to the default backup set instance when none is given
            if (backupSet == null)
                backupSet = BackupSetIdUtils.getDefaultInstance();

            final CompoundTask task = new ServiceBackupTask(backupSet, dialog.getLogger());
            ((ServiceBackupTask) task).setShowProgressOnly(command.equals("backupdetected"));
            dialog.setCannotCancel(cannotCancel);
            dialog.setTask(task);
            dialog.setCancelMessageKey("G_P_D_Confirm_Cancel");
            // The lines after this call treat the run as over and update the main window.
            dialog.setVisible(true);

            currentDialog.set(dialog);
            log.debug("Setting currentDialog = null");

            mainWindow.updateAfterBackup();
        }
        catch (final Exception e)
        {
            // Any failure while choosing the set or running the dialog is shown as an error box
            // carrying the exception message.
            JOptionPane.showMessageDialog(parent, e.getMessage(), Shortcuts.$S("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
