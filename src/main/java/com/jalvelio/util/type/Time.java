package com.jalvelio.util.type;

import java.text.DateFormatSymbols;

/** Locale texts of calendar values. */
public final class Time {

	private Time() {
	}

	/** The full name of the day in the default locale; dayOfWeek as in Calendar (SUNDAY = 1 ... SATURDAY = 7). */
	public static String getLocaleDayStr(int dayOfWeek) {
		return DateFormatSymbols.getInstance().getWeekdays()[dayOfWeek];
	}
}
