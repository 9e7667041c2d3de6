package com.jalvelio.util.type;

/** The days of the week, Monday first. */
public enum Day {
	MO, TU, WE, TH, FR, SA, SU;

	/** The n-th day of the week counted from first (n = 1 is first itself). */
	public static Day valueOf(int n, Day first) {
		Day[] days = values();
		return days[Math.floorMod(first.ordinal() + n - 1, days.length)];
	}
}
