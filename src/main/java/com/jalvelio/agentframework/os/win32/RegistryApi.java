/*
 * Thin wrappers over the Advapi32 registry functions through JNA. Each call passes the handle of a
 * RegKey and hands its result code to Win32Calls.check. New handles are wrapped in RegKeys named
 * after the parent's name, a backslash and the sub key. Reads of data whose size is unknown either
 * ask for the size first or retry with a larger buffer.
 */
package com.jalvelio.agentframework.os.win32;

import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** Registry calls on {@link RegKey}s; each failure is an IOException with the Windows error. */
public final class RegistryApi {

	/**
	 * Buffer size in chars for key and value names; the buffers are made anew on each call because
	 * the API overwrites the length with the name's length.
	 */
	private static final int MAX_NAME = 16384;

	/**
	 * The access asked for by RegOpenKeyEx and RegCreateKeyEx; RegOpenKeyExForRead asks for read
	 * access alone.
	 */
	private static final int ACCESS = WinNT.KEY_READ | WinNT.KEY_WRITE;

	private static final int REG_OPTION_BACKUP_RESTORE = 4;

	private RegistryApi() {
	}

	public static RegKey RegOpenKeyEx(RegKey parent, String subKey) throws IOException {
		return open(parent, subKey, ACCESS);
	}

	public static RegKey RegOpenKeyExForRead(RegKey parent, String subKey) throws IOException {
		return open(parent, subKey, WinNT.KEY_READ);
	}

	private static RegKey open(RegKey parent, String subKey, int access) throws IOException {
		WinReg.HKEYByReference result = new WinReg.HKEYByReference();
		Win32Calls.check("RegOpenKeyEx " + parent + "\\" + subKey,
				Advapi32.INSTANCE.RegOpenKeyEx(parent.handle, subKey, 0, access, result));
		// Opening never creates a key, so it is recorded with disposition 2, the same value
		// RegCreateKeyEx reports for an existing key.
		return new RegKey(result.getValue(), parent.getName() + "\\" + subKey, 2);
	}

	/** Opens a key, creating it if absent ({@link RegKey#getDisposition()} tells which). */
	public static RegKey RegCreateKeyEx(RegKey parent, String subKey) throws IOException {
		WinReg.HKEYByReference result = new WinReg.HKEYByReference();
		IntByReference disposition = new IntByReference();
		// REG_OPTION_BACKUP_RESTORE goes in the options argument, and the disposition the call
		// reports is kept in the RegKey.
		Win32Calls.check("RegCreateKeyEx " + parent + "\\" + subKey, Advapi32.INSTANCE.RegCreateKeyEx(parent.handle,
				subKey, 0, null, REG_OPTION_BACKUP_RESTORE, ACCESS, null, result, disposition));
		return new RegKey(result.getValue(), parent.getName() + "\\" + subKey, disposition.getValue());
	}

	public static void RegCloseKey(RegKey key) throws IOException {
		Win32Calls.check("RegCloseKey " + key, Advapi32.INSTANCE.RegCloseKey(key.handle));
	}

	/** @return the name of the sub key at the index, null past the last */
	public static String RegEnumKeyEx(RegKey key, int index) throws IOException {
		char[] name = new char[MAX_NAME];
		IntByReference length = new IntByReference(MAX_NAME);
		// length goes in as the buffer size and comes back as the name's length without its
		// terminating zero, which bounds the string.
		int rc = Advapi32.INSTANCE.RegEnumKeyEx(key.handle, index, name, length, null, null, null, null);
		if (rc == W32Errors.ERROR_NO_MORE_ITEMS)
			return null;
		Win32Calls.check("RegEnumKeyEx " + key, rc);
		return new String(name, 0, length.getValue());
	}

	/** Reads the value at the index into the given value; @return false past the last */
	public static boolean RegEnumValue(RegKey key, int index, RegValue value) throws IOException {
		byte[] data = new byte[1024];
		while (true) {
			char[] name = new char[MAX_NAME];
			IntByReference nameLength = new IntByReference(MAX_NAME);
			IntByReference type = new IntByReference();
			IntByReference dataLength = new IntByReference(data.length);
			int rc = Advapi32.INSTANCE.RegEnumValue(key.handle, index, name, nameLength, null, type, data, dataLength);
			if (rc == W32Errors.ERROR_NO_MORE_ITEMS)
				return false;
			if (rc == W32Errors.ERROR_MORE_DATA) {
				// The reported need wins when it is larger, else the buffer doubles: a 3000-byte
				// value grows the buffer from 1024 to 3000 bytes, and a reported 1500 grows it to
				// 2048.
				data = new byte[Math.max(dataLength.getValue(), data.length * 2)];
				continue;
			}
			Win32Calls.check("RegEnumValue " + key, rc);
			// The data is cut to the length written, since the buffer may be larger.
			value.set(new String(name, 0, nameLength.getValue()), type.getValue(),
					Arrays.copyOf(data, dataLength.getValue()));
			return true;
		}
	}

	public static void RegGetValue(RegKey key, String name, RegValue value) throws IOException {
		IntByReference type = new IntByReference();
		IntByReference length = new IntByReference();
		// The first call passes no buffer and only learns the data's size in length; the second
		// call fills a buffer of that size.
		Win32Calls.check("RegQueryValueEx " + key + " " + name,
				Advapi32.INSTANCE.RegQueryValueEx(key.handle, name, 0, type, (byte[]) null, length));
		byte[] data = new byte[length.getValue()];
		Win32Calls.check("RegQueryValueEx " + key + " " + name,
				Advapi32.INSTANCE.RegQueryValueEx(key.handle, name, 0, type, data, length));
		// copyOf trims the data to the length the second call reports.
		value.set(name, type.getValue(), Arrays.copyOf(data, length.getValue()));
	}

	public static void RegSetValueEx(RegKey key, RegValue value) throws IOException {
		byte[] data = value.getData();
		Win32Calls.check("RegSetValueEx " + key + " " + value.getName(),
				Advapi32.INSTANCE.RegSetValueEx(key.handle, value.getName(), 0, value.getType(), data, data.length));
	}

	/** Copies a value of one key to another. */
	public static void RegCopyValue(RegKey from, String name, RegKey to) throws IOException {
		RegValue value = new RegValue();
		RegGetValue(from, name, value);
		RegSetValueEx(to, value);
	}

	/** Gives a key the owner, group and DACL of another. */
	public static void RegCopyKeySecurity(RegKey from, RegKey to) throws IOException {
		IntByReference length = new IntByReference(0);
		// This sizing call passes no buffer and its result is not checked; it serves only for the
		// length it reports.
		Win32Calls.Advapi.INSTANCE.RegGetKeySecurity(from.handle, Win32Calls.SECURITY_INFO, null, length);
		byte[] sd = new byte[length.getValue()];
		Win32Calls.check("RegGetKeySecurity " + from,
				Win32Calls.Advapi.INSTANCE.RegGetKeySecurity(from.handle, Win32Calls.SECURITY_INFO, sd, length));
		Win32Calls.check("RegSetKeySecurity " + to,
				Win32Calls.Advapi.INSTANCE.RegSetKeySecurity(to.handle, Win32Calls.SECURITY_INFO, sd));
	}

	/** Unloads a hive loaded below the key. */
	public static void RegUnLoadKey(RegKey key, String subKey) throws IOException {
		Win32Calls.check("RegUnLoadKey " + key + "\\" + subKey, Win32Calls.Advapi.INSTANCE.RegUnLoadKey(key.handle, subKey));
	}

	/** Replaces the hive file of a key by a new one at the next start, keeping the old one as the backup file. */
	public static void RegReplaceKey(RegKey key, String subKey, File newFile, File oldFile) throws IOException {
		Win32Calls.check("RegReplaceKey " + key + "\\" + subKey, Win32Calls.Advapi.INSTANCE.RegReplaceKey(key.handle,
				subKey, newFile.getAbsolutePath(), oldFile.getAbsolutePath()));
	}
}
