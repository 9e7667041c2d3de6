package com.jalvelio.util;

import java.util.Calendar;
import java.util.Date;

/** Date arithmetic. */
public final class DateUtils {

	private DateUtils() {
	}

	/** The date that lies the given days, hours and minutes before the date. */
	public static Date subtract(Date date, int days, int hours, int minutes) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, -days);
		c.add(Calendar.HOUR_OF_DAY, -hours);
		c.add(Calendar.MINUTE, -minutes);
		return c.getTime();
	}
}
