package com.jalvelio.agentframework.backupthrottle;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.type.Day;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The backup throttle settings: the speed limits (KB/s, 0 for none) and the weekly schedule that picks one of
 * them for each time slot. A profiled limit (set by the storage platform) replaces them by one limit for all times.
 */
public class ThrottleModel
{
    private static final int LIMIT_COUNT = 6;
    private static final String SCHEDULE_VERSION = "1";

    private final SlottedWeeklyScheduleModel schedule = new SlottedWeeklyScheduleModel(60);
    private final int[] limits = new int[LIMIT_COUNT];
    private boolean profiled;

    public SlottedWeeklyScheduleModel getSchedule()
    {
        return schedule;
    }

    public int getSpeedLimitCount()
    {
        return LIMIT_COUNT;
    }

    public int getSpeedLimit(int index)
    {
        if (index < 0 || index >= LIMIT_COUNT)
            throw new IllegalArgumentException("No speed limit " + index);
        return limits[index];
    }

    public void setSpeedLimit(int index, int kbPerSecond)
    {
        getSpeedLimit(index);
        limits[index] = kbPerSecond;
    }

    /** @return the limit (KB/s, 0 for none) of the slot the time falls in */
    public int getSpeedLimitAt(Calendar time)
    {
        Day day = Day.values()[(time.get(Calendar.DAY_OF_WEEK) + 5) % 7];
        int minute = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
        int index = schedule.getEntry(day, minute);
        return index >= 0 && index < LIMIT_COUNT ? limits[index] : 0;
    }

    public boolean isProfiled()
    {
        return profiled;
    }

    /** Applies one limit to all times. */
    public void setProfiledLimit(int kbPerSecond)
    {
        profiled = true;
        Arrays.fill(limits, 0);
        limits[0] = kbPerSecond;
        schedule.clearEntries();
    }

    /** Reads the limits, slot length and schedule from the settings. */
    public void update(UserSettings settings)
    {
        profiled = false;
        String[] values = UserSetting.BACKUP_THROTTLE_LIMITS.getString(settings).split(",");
        for (int i = 0; i < LIMIT_COUNT; i++)
            limits[i] = i < values.length && !values[i].trim().isEmpty() ? Integer.parseInt(values[i].trim()) : 0;

        int slotLength = UserSetting.BACKUP_THROTTLE_SLOTLENGTH.getInt(settings);
        String[] stored = UserSetting.BACKUP_THROTTLE_SCHEDULE.getString(settings).split(",");
        if (stored.length == 3)
        {
            schedule.setFromBase64(slotLength, stored[2]);
        }
        else
        {
            schedule.clearEntries();
            schedule.setSlotLength(slotLength);
        }
    }

    /** @return the settings that keep this model */
    public Map<String, Object> getSettings()
    {
        StringBuilder sb = new StringBuilder();
        for (int limit : limits)
            sb.append(sb.length() == 0 ? "" : ",").append(limit);
        String base64 = schedule.toBase64();
        Map<String, Object> settings = new HashMap<>();
        settings.put(UserSetting.BACKUP_THROTTLE_LIMITS.getKey(), sb.toString());
        settings.put(UserSetting.BACKUP_THROTTLE_SCHEDULE.getKey(), SCHEDULE_VERSION + "," + base64.length() + "," + base64);
        settings.put(UserSetting.BACKUP_THROTTLE_SLOTLENGTH.getKey(), schedule.getSlotLength());
        return settings;
    }
}
