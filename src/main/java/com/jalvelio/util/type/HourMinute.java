package com.jalvelio.util.type;

import java.io.Serializable;

/** A time of day as hours and minutes, written "HH:mm". Minutes beyond 59 carry into the hours (not wrapped at 24). */
public final class HourMinute implements Comparable<HourMinute>, Serializable {

	private static final long serialVersionUID = 1L;

	/** 18:00, the default backup time. */
	public static final HourMinute SUPPER_TIME = new HourMinute(18, 0);

	private final int hour;
	private final int minute;

	public HourMinute(int hour, int minute) {
		int total = hour * 60 + minute;
		this.hour = total / 60;
		this.minute = total % 60;
	}

	/** Parses "HHhmm" as the settings store it (or "H:mm", "H.mm"). */
	public static HourMinute valueOf(String text) {
		String[] parts = text.trim().split("[:.h]");
		if (parts.length != 2) {
			throw new IllegalArgumentException("Time HHhmm expected: " + text);
		}
		return new HourMinute(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	@Override
	public int compareTo(HourMinute o) {
		return Integer.compare(hour * 60 + minute, o.hour * 60 + o.minute);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HourMinute && compareTo((HourMinute) o) == 0;
	}

	@Override
	public int hashCode() {
		return hour * 60 + minute;
	}

	@Override
	public String toString() {
		return String.format("%02dh%02d", hour, minute);
	}
}
