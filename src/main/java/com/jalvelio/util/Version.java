/*
 * Stores an optional name and four version numbers, created only through valueOf. Ordering,
 * equality and hash code use just the four numbers, so two versions that differ only in name are
 * equal.
 */
package com.jalvelio.util;

/** An immutable {@link VersionI}. */
public final class Version implements VersionI {

	private final String name;
	/**
	 * Holds four entries in the order major, minor, maintenance, build, because valueOf passes
	 * exactly four values.
	 */
	private final int[] numbers;

	private Version(String name, int... numbers) {
		this.name = name;
		this.numbers = numbers;
	}

	public static VersionI valueOf(String name, int major, int minor, int maintenance, int build) {
		return new Version(name, major, minor, maintenance, build);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getMajor() {
		return numbers[0];
	}

	@Override
	public int getMinor() {
		return numbers[1];
	}

	@Override
	public int getMaintenance() {
		return numbers[2];
	}

	@Override
	public int getBuild() {
		return numbers[3];
	}

	/** Compares major, then minor, maintenance and build; the name does not count. */
	@Override
	public int compareTo(VersionI o) {
		int c = Integer.compare(getMajor(), o.getMajor());
		if (c == 0) {
			c = Integer.compare(getMinor(), o.getMinor());
		}
		if (c == 0) {
			c = Integer.compare(getMaintenance(), o.getMaintenance());
		}
		return c != 0 ? c : Integer.compare(getBuild(), o.getBuild());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VersionI && compareTo((VersionI) o) == 0;
	}

	@Override
	public int hashCode() {
		return ((getMajor() * 31 + getMinor()) * 31 + getMaintenance()) * 31 + getBuild();
	}

	@Override
	public String toString() {
		return (name != null ? name + " " : "") + getMajor() + "." + getMinor() + "." + getMaintenance() + "." + getBuild();
	}
}
