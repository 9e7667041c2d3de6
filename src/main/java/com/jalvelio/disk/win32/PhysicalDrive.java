/*
 * A drive identified by its number alone: equal numbers mean equal drives, and getName builds the
 * device path from it, for example 0 gives \\.\PhysicalDrive0.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.scan.Device;

/** A Windows physical drive, known by its number (\\.\PhysicalDriveN). */
class PhysicalDrive implements Device {
	private final int id;

	PhysicalDrive(int id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return "\\\\.\\PhysicalDrive" + id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PhysicalDrive && ((PhysicalDrive) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return "PhysicalDrive{" + id + '}';
	}
}
