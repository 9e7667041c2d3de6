package com.jalvelio.agentframework.schedule;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.type.HourMinute;
import com.google.common.base.Strings;

/**
 * Reads the daily schedule kept in the user settings ({@link UserSetting#SCHEDULER_ACTIVE},
 * {@link UserSetting#SCHEDULER_TIME}; of a list of times, as the ICLI's "schedule set" may write, the first).
 */
public class DailySchedule {
	public DailyScheduleInfo parseUserSettings() {
		UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
		String time = UserSetting.SCHEDULER_TIME.getString(settings);
		return new DailyScheduleInfo(UserSetting.SCHEDULER_ACTIVE.getBoolean(settings),
				Strings.isNullOrEmpty(time) ? HourMinute.SUPPER_TIME : HourMinute.valueOf(time.split(",")[0].trim()));
	}
}
