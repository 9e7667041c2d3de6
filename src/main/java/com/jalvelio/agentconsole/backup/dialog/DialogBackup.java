package com.jalvelio.agentconsole.backup.dialog;

import com.jalvelio.agentconsole.backup.ServiceBackupTask;
import com.jalvelio.agentconsole.main.AppDesktopIndicatorListener;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.gui.tasks.GenericProgressDialog;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.UserLog;
import com.jalvelio.agentframework.logging.UserLogImpl;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.rez.ImageCache;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.guiutil.DesktopIndicator;
import com.jalvelio.guiutil.DesktopIndicatorListener;
import com.jalvelio.util.gui.HideListener;

import java.io.IOException;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * DialogBackup is the "starter" class that is used to start the "dialog only" backups.
 */
public class DialogBackup {
    private static final Logger log = Logger.getLogger(DialogBackup.class);

    private final BackupSetId backupSetID;

    /**
     * Construction validates the environment and may end the JVM with exit code 2 before backup
     * can run.
     */
    public DialogBackup(final BackupSetId backupSetID) {
        if (backupSetID == null)
            throw new IllegalArgumentException("backup set id is required");

        this.backupSetID = backupSetID;
        setup();
    }

    /**
     * Does the initial validation of the environment.
     */
    private static void setup() {
        // Make sure the connection files present and accounted for.
        if (!Files.getFile(Files.CONNECTION_FILE).exists()) {
            // There is no owner window yet, so the message is shown without a parent just before
            // exiting.
            JOptionPane.showMessageDialog(null, "Account has not been setup", "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(2);
        }
    }

    public void backup() {
        // create a stand alone backup progress monitor
        final GenericProgressDialog dialog = new GenericProgressDialog((JFrame) null, "Backup in progress", true, false) {
            @Override
            protected void init() {
                super.init();
                // Closing the window disposes it rather than leaving it hidden.
                setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

                // Hide the stop button.
                stopButton.setVisible(false);
            }
        };
        dialog.setIconImage(ImageCache.getIcon(ImageCache.ICON).getImage());
        dialog.addHideListener(new HideListener() {
            // A hide request only hides the dialog; it does not cancel the task.
            public void hidePerformed() {
                dialog.setVisible(false);
            }
        });

        // the messy business of making sure the business logic and logging is active
        Date now = new Date();
        // This stays null only when construction fails, and that path exits, so DialogLoggerImpl
        // never gets a null user log.
        UserLog userLog = null;
        try {
            final MessageBundle mainMessage = AppLocale.getCurrent().getMainRes();
            final MessageBundle logMessage = AppLocale.getCurrent().getLogRes();
            final UserSettings userSettings = Manager.getInstance().getCoreFactory().getUserSettings();

            // now is the start time handed to the user log.
            userLog = new UserLogImpl(mainMessage, logMessage, userSettings, now, ".log");
        }
        catch (IOException io) {
            log.error("Could not initialize logging", io);
            // Exit code 3 means logging could not be set up; the backup never starts.
            System.exit(3);
        }
        // Messages go both to the user log through the superclass and to the dialog's own logger.
        DialogLoggerImpl logger = new DialogLoggerImpl(userLog, dialog.getLogger());
        logger.setUserDefinedLogLevel();

        // creates the task to ensure that a background job can be run in the foreground
        final ServiceBackupTask task = new ServiceBackupTask(backupSetID, logger);


        // This will automatically close the dialog when the backup is complete.
        dialog.setAutoClose(true);
        dialog.setTask(task);
        dialog.setCancelMessageKey("G_P_D_Confirm_Cancel");

        // Add the desktop indicator while we do this work ...
        DesktopIndicatorListener desktopIndicatorListener = new AppDesktopIndicatorListener();
        DesktopIndicator indicator = new DesktopIndicator(0, "");
        indicator.addDesktopIndicatorListener(desktopIndicatorListener);
        // The indicator is removed right after setVisible returns, so it stays up only while that
        // call is active.
        indicator.show();
        log.info("Attaching the desktop indicator");

        dialog.setVisible(true);

        log.info("Detaching the desktop indicator");
        indicator.removeDesktopIndicatorListener(desktopIndicatorListener);
        indicator.hide();

    }

    /**
     * Runs the backup of the given backup set in a progress dialog and then exits.
     */
    public static void startBackup(BackupSetId backupSetID) {
        // The constructor may exit the JVM before any dialog opens.
        final DialogBackup db = new DialogBackup(backupSetID);

        log.info("Opening backup progress dialog.");
        db.backup();
        log.info("Closing backup progress dialog.");

        // Exit once the dialog has closed.
        System.exit(0);
    }
}
