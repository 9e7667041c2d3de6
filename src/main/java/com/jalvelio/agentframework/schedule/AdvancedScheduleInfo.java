package com.jalvelio.agentframework.schedule;

import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.util.type.HourMinute;
import com.google.common.base.Joiner;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Backups at given times on given days of the week. Days are numbered as {@link Calendar#SUNDAY} (1) to
 * {@link Calendar#SATURDAY} (7).
 */
public class AdvancedScheduleInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Names of the days in the "scheduler.&lt;day&gt;" user settings, Sunday first. */
	static final String[] DAY_KEYS = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

	private boolean enabled;
	private final TreeSet<HourMinute>[] times;

	@SuppressWarnings("unchecked")
	AdvancedScheduleInfo(boolean enabled) {
		this.enabled = enabled;
		times = new TreeSet[DAY_KEYS.length];
		for (int i = 0; i < times.length; i++)
			times[i] = new TreeSet<HourMinute>();
	}

	static String settingsKey(int dayOfWeek) {
		return "scheduler." + DAY_KEYS[dayOfWeek - 1];
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Adds a backup time on the given day of the week. */
	public void add(int dayOfWeek, HourMinute time) {
		times[dayOfWeek - 1].add(time);
	}

	/** Removes every time of every day. */
	public void clear() {
		for (SortedSet<HourMinute> day : times)
			day.clear();
	}

	/** @return the times of the given day of the week in ascending order, empty if none. */
	public HourMinute[] getSchedule(int dayOfWeek) {
		SortedSet<HourMinute> day = times[dayOfWeek - 1];
		return day.toArray(new HourMinute[day.size()]);
	}

	/**
	 * Writes this schedule to the settings: {@link UserSetting#SCHEDULER_ADVANCEDSCHEDULE} and the comma separated
	 * times of each day under "scheduler.&lt;day&gt;".
	 */
	public void updateUserSettings(Map<String, Object> settings) {
		UserSetting.SCHEDULER_ADVANCEDSCHEDULE.setValue(settings, enabled);
		for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++)
			settings.put(settingsKey(day), Joiner.on(',').join(times[day - 1]));
	}
}
