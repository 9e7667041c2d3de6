/*
 * Builds an AdvancedScheduleInfo from the user settings: the enabled flag, then, for each weekday
 * from Sunday (1) to Saturday (7), the comma separated times stored under that day's key.
 */
package com.jalvelio.agentframework.schedule;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.type.HourMinute;
import com.google.common.base.Splitter;

import java.util.Calendar;

/**
 * Reads the advanced schedule kept in the user settings ({@link UserSetting#SCHEDULER_ADVANCEDSCHEDULE} and the
 * comma separated times under "scheduler.&lt;day&gt;").
 */
public class AdvancedSchedule {
	public AdvancedScheduleInfo parseUserSettings() {
		UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
		AdvancedScheduleInfo info = new AdvancedScheduleInfo(UserSetting.SCHEDULER_ADVANCEDSCHEDULE.getBoolean(settings));
		for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
			Object times = settings.get(AdvancedScheduleInfo.settingsKey(day));
			// A day without a key stays empty; " 08:00, ,17:30" yields two times, with blanks
			// dropped.
			if (times != null) {
				for (String time : Splitter.on(',').trimResults().omitEmptyStrings().split(times.toString()))
					info.add(day, HourMinute.valueOf(time));
			}
		}
		return info;
	}
}
