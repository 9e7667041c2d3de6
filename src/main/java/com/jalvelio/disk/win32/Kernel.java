/*
 * Extends JNA's Kernel32 binding with volume enumeration, volume path and mount-point functions,
 * bound once into INSTANCE.
 */
package com.jalvelio.disk.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

interface Kernel extends Kernel32 {
	/**
	 * The Unicode options map Java String and char[] to UTF-16 and bind each name to its
	 * wide-character W export, so buffer sizes count chars, not bytes.
	 */
	public Kernel INSTANCE = Native.loadLibrary("kernel32", Kernel.class, W32APIOptions.UNICODE_OPTIONS);
	
	public boolean GetVolumeInformation(
		String rootPathName,
		char[] volumeNameBuffer,
		int volumeNameSize,
		IntByReference serialNumber,
		IntByReference maximumComponentLength,
		IntByReference fileSystemFlags,
		char[] filesystemNameBuffer,
		int filesystemNameSize);
	
	/**
	 * The returned handle must be released with FindVolumeClose once FindNextVolume stops
	 * returning true.
	 */
	public HANDLE FindFirstVolume(char[] volumeNameBuffer, int bufferLength);
	public boolean FindNextVolume(HANDLE findVolume, char[] volumeNameBuffer, int bufferLength);
	public boolean FindVolumeClose(HANDLE findVolume);
	
	public boolean GetVolumePathNamesForVolumeName(String volumeName, char[] pathNamesBuffer, int bufferLength, IntByReference returnSize);
	public HANDLE FindFirstVolumeMountPoint(String rootPathName, char[] mountPointBuffer, int bufferLength);
	public boolean FindNextVolumeMountPoint(HANDLE findHandle, char[] mountPointBuffer, int bufferLength);
	public boolean FindVolumeMountPointClose(HANDLE mountPointHandle);
	public int GetLogicalDriveStrings(int bufferSize, char[] buffer);
}
