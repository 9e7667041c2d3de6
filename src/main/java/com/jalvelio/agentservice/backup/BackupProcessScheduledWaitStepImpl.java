/*
 * Delays a scheduled backup until its transfer start time. For transfer-scheduled backups that
 * time is a random moment before 06:00 that still leaves room for the estimated transfer.
 * calculate returns true at once for unscheduled backups, snapshots, server edition, when
 * randomized transfer time is off, or when disk-usage minimizing is on. Otherwise it logs the
 * start date, fires progress event 3, polls once per second until the date passes, records the
 * elapsed wait in the shared BackupProcessState and fires event 4. Listeners receive these events
 * in registration order on the waiting thread.
 */
package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Waits until the transfer start time of a scheduled backup.
 *
 * @see BackupProcessScheduledWaitStep
 */
public class BackupProcessScheduledWaitStepImpl implements BackupProcessScheduledWaitStep {
    private static final Logger log = Logger.getLogger(BackupProcessScheduledWaitStepImpl.class);
    /**
     * Divisor for the compressed backup size in calcTransferDate, applied as TX_AVERAGE * 60
     * (90000) to get estimated transfer minutes.
     */
    private static final int TX_AVERAGE = 1500;

    private final com.jalvelio.agentframework.logging.Logger logger;
    private final MessageBundle logMessages;
    private final UserSettings userSettings;
    private final BackupType backupType;
    private final BackupTarget backupTarget;
    private final BackupProcessState state;

    public BackupProcessScheduledWaitStepImpl(com.jalvelio.agentframework.logging.Logger logger,
                                              MessageBundle logMessages,
                                              UserSettings userSettings,
                                              BackupType backupType,
                                              BackupTarget backupTarget,
                                              BackupProcessState state) {
        this.logger = logger;
        this.logMessages = logMessages;
        this.userSettings = userSettings;
        this.backupType = backupType;
        this.backupTarget = backupTarget;
        this.state = state;
    }

    /**
     * Listeners are notified in list order. Adding the same listener twice makes it receive each
     * event twice, and remove drops only the first occurrence.
     */
    private final List<BackupProgressListener> progressListeners = new ArrayList<>();

    @Override
    public void addProgressListener(BackupProgressListener progressListener) {
        this.progressListeners.add(progressListener);
    }

    @Override
    public void removeProgressListener(BackupProgressListener progressListener) {
        this.progressListeners.remove(progressListener);
    }

    private void raiseProgressEvent(int progressEventCode) {
        for (BackupProgressListener progressListener : this.progressListeners) {
            progressListener.onProgressEvent(progressEventCode);
        }
    }

    /**
     * Waits until the transfer start time.
     *
     * @return true if process can continue, false if the wait was interrupted
     */
    @Override
    public boolean calculate() {
        if (!this.backupType.isScheduled()) return true;

        if (!backupTarget.isSnapshot() && !Manager.isServerEdition()
                && UserSetting.BACKUP_ENABLE_RANDOMIZE_TRANSFER_TIME.getBoolean(this.userSettings)) {
            // Minimizing disk usage skips the wait entirely, returning true without logging the
            // schedule or firing any progress events.
            if (UserSetting.BACKUP_MINIMIZE_DISKUSAGE.getBoolean(this.userSettings))
                return true;
            log.debug("doScheduleWait: start");
            long waitStart = System.currentTimeMillis();
            Date now = new Date();
            Date startDate;
            // use a transfer start date if the transfer is scheduled:
            if (this.backupType.isTransferScheduled()) {
                startDate = calcTransferDate();
            } else {
                // When the start equals now, the loop below ends at once, but the schedule message
                // and both progress events are still emitted.
                startDate = now;
            }
            final MessageFormat messageFormat = new MessageFormat("");
            String msg;

            messageFormat.applyPattern(logMessages.getString("B_P_SCHEDULE_TEMPLATE"));
            Object[] messageArgs = {startDate};
            msg = messageFormat.format(messageArgs);
            this.logger.logFine(msg);
            this.logger.prlog(msg);

            // 3 = start waiting
            this.raiseProgressEvent(3);
            log.debug("doScheduleWait: firedProgressEvent - wait");
            // wait till start time, returning right away when interrupted
            while (!Thread.currentThread().isInterrupted() && startDate.after(now)) {
                now = new Date();
                try {
                    // wait for 1 second
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    // 4 = stop waiting
                    this.raiseProgressEvent(4);
                    log.debug("doScheduleWait: firedProgressEvent - stop waiting");
                    // Returns false without recording any wait time. Catching the exception has
                    // cleared the thread's interrupt flag.
                    return false;
                }
            }

            // update statistics
            this.state.setWaitTime(System.currentTimeMillis() - waitStart);

            this.raiseProgressEvent(4);
            log.debug("doScheduleWait: firedProgressEvent - stop waiting");
        }

        return true;
    }

    /* Calculates a random transfer time before 06:00, leaving room for the
     * estimated transfer duration of the compressed backup.
     *
     * @return Date on which the wait ends.
     */
    private Date calcTransferDate() {
        log.debug("calcTransferDate: start");

        Calendar cal = Calendar.getInstance();

        // hours remaining until 06:00
        int schedhour = cal.get(Calendar.HOUR_OF_DAY);
        int hours;
        // Hours until 06:00 from the current hour. After 18:00 the count wraps past midnight, e.g.
        // 22 gives 6 + (24 - 22) = 8, and hours 19 to 23 give 11 down to 7. From 06:00 through
        // 18:59 the result is zero or negative and is clamped to 0.
        if (schedhour > 18) {
            hours = 6 + (24 - schedhour);
        } else {
            hours = 6 - schedhour;
        }
        if (hours < 0) {
            hours = 0;
        }

        // calculate an estimated transfer time
        long backupLength = this.state.getCompressedBackupSize();
        // Subtracts the estimated transfer minutes, size / 90000, from the window. At 22:00 with a
        // compressed size of 9,000,000 that is 480 - 100 = 380 minutes. When the backup would not
        // fit, the window is clamped to 0.
        int minutes = (int) (hours * 60 - backupLength / (TX_AVERAGE * 60));
        if (minutes < 0) {
            minutes = 0;
        }
        // Adds a uniformly random offset of up to the window's minutes to the current time, so a
        // zero window yields the current time.
        return new Date((long) (cal.getTime().getTime() + Math.random() * minutes * 60.0 * 1000.0));
    }

}
