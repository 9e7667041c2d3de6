/*
 * Holds the name, file system name, devices and mount points found for one Windows volume and
 * returns them as given. The lists are stored without copying, so changes made to them later show
 * through the getters.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;

import java.util.List;

class Win32Volume implements Volume {

	private final String name;
	private final String fileSystemName;
	private final List<Device> drives;
	private final List<TreePath> mountPoints;

	public Win32Volume(String name, String fileSystemName, List<Device> drives, List<TreePath> mountPoints) {
		this.name = name;
		this.fileSystemName = fileSystemName;
		this.drives = drives;
		this.mountPoints = mountPoints;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Iterable<Device> getDevices() {
		return drives;
	}

	@Override
	public Iterable<TreePath> getMountPoints() {
		return mountPoints;
	}


}
