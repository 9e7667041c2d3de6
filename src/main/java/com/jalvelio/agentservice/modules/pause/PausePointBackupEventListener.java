/*
 * Maps backup event ids to PausePoint values and calls PauseControl.hit for the matching point,
 * which can block the thread that dispatched the event until the pause is released. Ids that yield
 * no PausePoint are ignored. An interruption is passed on by restoring the thread's interrupt
 * flag, and any other exception is logged, so nothing thrown here reaches the dispatcher.
 */
package com.jalvelio.agentservice.modules.pause;

import com.jalvelio.agentframework.backup.BackupEvent;
import com.jalvelio.agentframework.backup.BackupEventListener;
import com.jalvelio.agentframework.pause.PausePoint;

import org.apache.log4j.Logger;

class PausePointBackupEventListener implements BackupEventListener {
    private final Logger serviceLog = Logger.getLogger("PausePlugin");
    private PauseControl control;

    public PausePointBackupEventListener(PauseControl control) {
        this.control = control;
    }

    @Override
    public void handleBackupEvent(BackupEvent be) {
        try {
            // The null check guards the switch below, which would throw NullPointerException on a
            // null enum value.
            PausePoint event = PausePoint.valueOf(be.getId());
            if (event == null)
                return;
            // Each case passes on the same constant it matched, so the switch only limits pausing
            // to the listed points; any PausePoint value not listed is not paused on.
            switch (event) {
                case THREAD_EXIT:
                    control.hit(PausePoint.THREAD_EXIT);
                    break;
                case BACKUP_START:
                    control.hit(PausePoint.BACKUP_START);
                    break;
                case BACKUP_END:
                    control.hit(PausePoint.BACKUP_END);
                    break;
                case TRANSFER_START:
                    control.hit(PausePoint.TRANSFER_START);
                    break;
                case TRANSFER_STOP:
                    control.hit(PausePoint.TRANSFER_STOP);
                    break;
                case CACHE_UPDATE_START:
                    control.hit(PausePoint.CACHE_UPDATE_START);
                    break;
                case CACHE_UPDATE_STOP:
                    control.hit(PausePoint.CACHE_UPDATE_STOP);
                    break;
                case OPENING_CONNECTION:
                    control.hit(PausePoint.OPENING_CONNECTION);
                    break;
                case CLOSING_CONNECTION:
                    control.hit(PausePoint.CLOSING_CONNECTION);
                    break;
                case COMPRESSION_AND_PATCHING:
                    control.hit(PausePoint.COMPRESSION_AND_PATCHING);
                    break;
                case RESTORE_START:
                    control.hit(PausePoint.RESTORE_START);
                    break;
                case RESTORE_TRANSFER_START:
                    control.hit(PausePoint.RESTORE_TRANSFER_START);
                    break;
                case RESTORE_TRANSFER_END:
                    control.hit(PausePoint.RESTORE_TRANSFER_END);
                    break;
                case RESTORE_END:
                    control.hit(PausePoint.RESTORE_END);
                    break;
                case BACKUP_PENULTIMATE_END:
                    control.hit(PausePoint.BACKUP_PENULTIMATE_END);
                    break;
                case FILE_COLLECTION:
                    control.hit(PausePoint.FILE_COLLECTION);
                    break;
                case VSS_INITIALISED:
                    control.hit(PausePoint.VSS_INITIALISED);
                    break;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which the throwing sleep cleared, so the dispatching
            // thread can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            serviceLog.error(e.getMessage(), e);
        }
    }
}
