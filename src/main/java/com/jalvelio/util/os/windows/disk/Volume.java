package com.jalvelio.util.os.windows.disk;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinDef.DWORDByReference;

import java.util.List;

/**
 * A Windows volume, known by its GUID path ("\\?\Volume{...}\").
 */
public class Volume {
	private final String guidPath;
	private final long sectorsPerCluster;
	private final int bytesPerSector;
	private final long totalClusters;

	Volume(String guidPath) {
		this.guidPath = guidPath;
		DWORDByReference spc = new DWORDByReference();
		DWORDByReference bps = new DWORDByReference();
		DWORDByReference free = new DWORDByReference();
		DWORDByReference total = new DWORDByReference();
		if (Kernel32.INSTANCE.GetDiskFreeSpace(guidPath, spc, bps, free, total)) {
			sectorsPerCluster = spc.getValue().longValue();
			bytesPerSector = bps.getValue().intValue();
			totalClusters = total.getValue().longValue();
		} else {
			sectorsPerCluster = 0;
			bytesPerSector = 0;
			totalClusters = 0;
		}
	}

	public String getGuidPath() {
		return guidPath;
	}

	public int getBytesPerSector() {
		return bytesPerSector;
	}

	public long getClusterSizeBytes() {
		return sectorsPerCluster * bytesPerSector;
	}

	public long getTotalClusters() {
		return totalClusters;
	}

	/** @return the drive letters and folders the volume is mounted at, e.g. "C:\" */
	public List<String> getMountPoints() {
		return Kernel32Util.getVolumePathNamesForVolumeName(guidPath);
	}

	/**
	 * @param dosDevice a device name without trailing backslash, e.g. "C:"
	 * @return the NT device path it maps to, e.g. "\Device\HarddiskVolume2"
	 */
	public String getTargetPath(String dosDevice) {
		List<String> targets = Kernel32Util.queryDosDevice(dosDevice, 1024);
		return targets.isEmpty() ? null : targets.get(0);
	}
}
