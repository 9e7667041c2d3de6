/*
 * Device identified only by a non-empty volume name; equality and hash use that name alone.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.scan.Device;
import com.google.common.base.Preconditions;

class UnknownDrive implements Device {
	private final String volumeName;

	public UnknownDrive(String volumeName) {
		Preconditions.checkNotNull(volumeName, "volumeName");
		Preconditions.checkArgument(!volumeName.isEmpty(), "volumeName empty");
		this.volumeName = volumeName;
	}

	public String getName() {
		// Prefixes the volume name with a fixed \\?\UnknownDrive marker, so a name X yields
		// \\?\UnknownDriveX with no separator added.
		return "\\\\?\\UnknownDrive" + volumeName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing getClass keeps a subclass instance from ever equaling an UnknownDrive.
		if (o == null || getClass() != o.getClass()) return false;

		UnknownDrive that = (UnknownDrive)o;

		if (!volumeName.equals(that.volumeName)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return volumeName.hashCode();
	}

	@Override
	public String toString() {
		return "UnknownDrive{" +
				"volumeName=" + volumeName +
				'}';
	}
}
