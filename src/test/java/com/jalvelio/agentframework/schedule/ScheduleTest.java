/*
 * Checks Schedule's next and last due times, first for one daily time and then for weekly days and
 * times. All dates come from at(), which fixes December 2026 in the default time zone. The weekly
 * case is also run through stream and parse to show the entries survive serialisation.
 */
package com.jalvelio.agentframework.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalvelio.util.type.HourMinute;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class ScheduleTest {
	// Wednesday 2026-12-09
	private static Date at(int day, int hour, int minute) {
		return new GregorianCalendar(2026, Calendar.DECEMBER, day, hour, minute).getTime();
	}

	@Test
	public void dailyScheduleIsDueAtItsTimeEveryDay() {
		Schedule schedule = new Schedule();
		schedule.getDailySchedule().setTime(new HourMinute(21, 0));
		// A time set on the daily schedule is not enough: until "daily" is enabled there is no
		// next instance.
		assertNull(schedule.getNextInstance(at(9, 10, 0)));

		schedule.setEnabled("daily", true);
		assertEquals(at(9, 21, 0), schedule.getNextInstance(at(9, 10, 0)));
		// Asking at exactly 21:00 gives the next day, so getNextInstance returns a time strictly
		// after the one given.
		assertEquals(at(10, 21, 0), schedule.getNextInstance(at(9, 21, 0)));
		assertEquals(at(8, 21, 0), schedule.lastScheduleTime(at(9, 10, 0)));
	}

	@Test
	public void weeklyScheduleIsDueOnItsDays() throws Exception {
		Schedule schedule = new Schedule();
		AdvancedScheduleInfo weekly = schedule.getAdvancedSchedule();
		weekly.add(Calendar.MONDAY, new HourMinute(15, 0));
		weekly.add(Calendar.FRIDAY, new HourMinute(8, 30));
		weekly.setEnabled(true);

		// From Wednesday the 9th at 10:00, Friday the 11th at 8:30 comes first; from then, Monday
		// the 14th at 15:00; the last one before is Monday the 7th at 15:00.
		assertEquals(at(11, 8, 30), schedule.getNextInstance(at(9, 10, 0)));
		assertEquals(at(14, 15, 0), schedule.getNextInstance(at(11, 8, 30)));
		assertEquals(at(7, 15, 0), schedule.lastScheduleTime(at(9, 10, 0)));
		// The schedule written by stream and read back by parse must still find Monday the 14th at
		// 15:00 from Saturday the 12th.
		assertEquals(at(14, 15, 0), Schedule.parse(schedule.stream()).getNextInstance(at(12, 0, 0)));
	}
}
