/*
 * Holds the schedule edited in the schedule step, formats it as display lines, and writes it to
 * user settings. create asks a backup-set manager, built on the core factory's backup tree
 * service, for the default backup set's schedule. If that yields null, it starts from a new
 * Schedule with the "advanced" part disabled. save writes the daily flag and time as two settings
 * and hands the advanced part to the schedule's own updateUserSettings.
 */
package com.jalvelio.agentconsole.wizard.backup.model;

import com.jalvelio.agentconsole.wizard.backup.BackupWizardStep;
import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.schedule.AdvancedScheduleInfo;
import com.jalvelio.agentframework.schedule.DailyScheduleInfo;
import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.BackupSetManagerClientImpl;
import com.jalvelio.agentframework.selection.BackupSetManagerI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.type.HourMinute;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BackupScheduleModel {

    public static final String ID = BackupWizardStep.SCHEDULE.getUid();
    private static final Logger log = Logger.getLogger(BackupScheduleModel.class);

    /**
     * Index i labels advanced-schedule day i + 1, so day 1 shows as Sun and day 7 as Sat; each
     * label is passed to Shortcuts.$S.
     */
    private final String[] WEEKDAYS = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
    private Schedule schedule;

    private boolean visible = true;

    public BackupScheduleModel(final Schedule schedule) throws Exception {
        // The given object itself is kept, so later changes to that Schedule show up in this
        // model.
        this.schedule = schedule;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(final Schedule schedule) {
        this.schedule = schedule;
    }

    /**
     * Puts the daily line first, when enabled, then every advanced time for Sunday through
     * Saturday. A daily time plus one Monday time gives two lines, daily first. The list is empty
     * when neither part is enabled.
     */
    public List<String> getFormattedSchedules() {
        List<String> list = new ArrayList<String>();
        DailyScheduleInfo info = schedule.getDailySchedule();
        if (info.isEnabled()) {
            list.add(Shortcuts.$S("DAILY") + " @ " + info.getTime().toString());
        }
        AdvancedScheduleInfo advanced = schedule.getAdvancedSchedule();
        if (advanced.isEnabled()) {
            for (int i = 0; i < WEEKDAYS.length; i++) {
                String day = WEEKDAYS[i];
                for (HourMinute time : advanced.getSchedule(i + 1))
                    list.add(Shortcuts.$S(day) + " @ " + time.toString());
            }
        }
        return list;
    }

    public static BackupScheduleModel create() throws Exception {
        Schedule schedule = getDefaultSchedule();
        // A null schedule from the manager, whatever its cause, leads to a fresh schedule rather
        // than an exception.
        if (null == schedule) {
            log.warn("Default backup set not found, creating a new schedule.");
            schedule = new Schedule();
            schedule.setEnabled("advanced", false);
        }

        return new BackupScheduleModel(schedule);
    }

    private static Schedule getDefaultSchedule() throws Exception {
        BackupSetManagerI backupSetManager =
                new BackupSetManagerClientImpl(Manager.getInstance().getCoreFactory().getBackupTreeService());

        BackupSetList list = backupSetManager.listBackupSets();
        BackupSetId defaultBackupSetId = getDefaultBackupSetId(list);
        return backupSetManager.getSchedule(defaultBackupSetId);
    }

    private static BackupSetId getDefaultBackupSetId(final BackupSetList list) {
        BackupSetId defaultBackupSetId = null;
        // If several sets are flagged default, the last one in list order wins; if none is, null
        // goes on to getSchedule.
        for (BackupSetId id : list.list()) {
            if (id.isDefaultBackupSet()) {
                defaultBackupSetId = id;
            }
        }

        return defaultBackupSetId;
    }

    public void save(final UserSettings settings) {
        // Only the daily part is written directly, and the time is stored in its toString form.
        settings.put(UserSetting.SCHEDULER_ACTIVE.getKey(),
                schedule.getDailySchedule().isEnabled());
        settings.put(UserSetting.SCHEDULER_TIME.getKey(), schedule.getDailySchedule().getTime()
                .toString());

        schedule.getAdvancedSchedule().updateUserSettings(settings);
    }
}
