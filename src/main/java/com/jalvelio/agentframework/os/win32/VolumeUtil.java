package com.jalvelio.agentframework.os.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;

import java.io.IOException;

/** Volume names. */
public final class VolumeUtil {

	private VolumeUtil() {
	}

	/** @return the volume GUID path ("\\?\Volume{...}\") of a mount point such as "C:\" */
	public static String GetVolumeNameForVolumeMountPoint(String mountPoint) throws IOException {
		String path = mountPoint.endsWith("\\") ? mountPoint : mountPoint + "\\";
		char[] name = new char[64];
		if (!Kernel32.INSTANCE.GetVolumeNameForVolumeMountPoint(path, name, name.length))
			throw Win32Calls.lastError("GetVolumeNameForVolumeMountPoint " + path);
		return Native.toString(name);
	}
}
