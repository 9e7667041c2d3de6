package com.jalvelio.util;

/** A product version: name and four numbers, ordered by the numbers. */
public interface VersionI extends Comparable<VersionI> {

	String getName();

	int getMajor();

	int getMinor();

	int getMaintenance();

	int getBuild();
}
