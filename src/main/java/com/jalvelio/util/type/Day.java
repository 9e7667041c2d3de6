package com.jalvelio.util.type;

/** The days of the week, Monday first. */
public enum Day {
	MO, TU, WE, TH, FR, SA, SU;

	/** The day n days after first (n = 0 is first itself). */
	public static Day valueOf(int n, Day first) {
		Day[] days = values();
		return days[Math.floorMod(first.ordinal() + n, days.length)];
	}
}
