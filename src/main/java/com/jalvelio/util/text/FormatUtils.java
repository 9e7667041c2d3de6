package com.jalvelio.util.text;

import java.text.DateFormat;
import java.text.DecimalFormat;

/** Formats sizes, times and ratios for messages. */
public final class FormatUtils {

	private static final String[] UNITS = { "bytes", "KB", "MB", "GB", "TB", "PB" };

	private FormatUtils() {
	}

	/** part as a whole percentage (0..100) of total; 0 when total is not positive. */
	public static int asPercentage(long part, long total) {
		if (total <= 0) {
			return 0;
		}
		return (int) Math.max(0, Math.min(100, part * 100 / total));
	}

	/** A size in bytes in the largest fitting unit of 1024, e.g. "1.5 MB" or "512 bytes". */
	public static String formatDiskSize(long bytes) {
		return formatSize(bytes, 0);
	}

	/** As {@link #formatDiskSize(long)}, but never smaller than kilobytes, e.g. "0.5 KB". */
	public static String formatDiskSizeMinimumKiloByte(long bytes) {
		return formatSize(bytes, 1);
	}

	private static String formatSize(long bytes, int minUnit) {
		double value = bytes;
		int unit = 0;
		while (unit < UNITS.length - 1 && (unit < minUnit || Math.abs(value) >= 1024)) {
			value /= 1024;
			unit++;
		}
		if (unit == 0) {
			return bytes + " " + UNITS[0];
		}
		return new DecimalFormat("#,##0.#").format(value) + " " + UNITS[unit];
	}

	/** A duration in seconds as words, e.g. "1 h 5 min 3 s", "2 d 3 h 0 min 0 s". */
	public static String dispTimeDecoded(int seconds) {
		int s = Math.max(0, seconds);
		StringBuilder sb = new StringBuilder();
		if (s >= 86400) {
			sb.append(s / 86400).append(" d ");
		}
		if (s >= 3600) {
			sb.append(s / 3600 % 24).append(" h ");
		}
		if (s >= 60) {
			sb.append(s / 60 % 60).append(" min ");
		}
		return sb.append(s % 60).append(" s").toString();
	}

	/** A duration in seconds as "hh:mm:ss" (hours may exceed 24). */
	public static String dispTimeDecodedSTD(int seconds) {
		int s = Math.max(0, seconds);
		return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	/** An elapsed time in seconds as "hh:mm:ss". */
	public static String formatElaspedTime(int seconds) {
		return dispTimeDecodedSTD(seconds);
	}

	/** The long date and time format of the default locale. */
	public static DateFormat getLongDateFormat() {
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
	}
}
