/*
 * Maps the advapi32 and kernel32 functions that jna-platform lacks and gives this package shared
 * helpers. Failures become IOExceptions through error, which adds the system's message text to the
 * call name and code; lastError reads the code from GetLastError and check throws for any nonzero
 * return code. fileInformation opens a handle, reads the 52-byte BY_HANDLE_FILE_INFORMATION into
 * native memory and closes the handle, leaving callers to pick fields out by offset. unsigned and
 * toJavaTime then turn those raw fields into Java values.
 */
package com.jalvelio.agentframework.os.win32;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.io.IOException;

/** The Windows calls that jna-platform does not map, and helpers shared by this package. */
final class Win32Calls {

	interface Advapi extends StdCallLibrary {
		Advapi INSTANCE = Native.load("advapi32", Advapi.class, W32APIOptions.DEFAULT_OPTIONS);

		int RegGetKeySecurity(WinReg.HKEY key, int info, byte[] descriptor, IntByReference length);

		int RegSetKeySecurity(WinReg.HKEY key, int info, byte[] descriptor);

		int RegReplaceKey(WinReg.HKEY key, String subKey, String newFile, String oldFile);

		int RegUnLoadKey(WinReg.HKEY key, String subKey);
	}

	interface Kernel extends StdCallLibrary {
		Kernel INSTANCE = Native.load("kernel32", Kernel.class, W32APIOptions.DEFAULT_OPTIONS);

		/** Fills a BY_HANDLE_FILE_INFORMATION (52 bytes). */
		boolean GetFileInformationByHandle(WinNT.HANDLE file, Memory info);
	}

	/** OWNER, GROUP and DACL security information */
	static final int SECURITY_INFO = 0x7;

	private static final int FILE_SHARE_ALL = 7;

	private static final int FILE_FLAG_BACKUP_SEMANTICS = 0x02000000;

	/** Milliseconds from 1601-01-01 (FILETIME) to 1970-01-01. */
	private static final long FILETIME_EPOCH_MS = 11644473600000L;

	private Win32Calls() {
	}

	static IOException error(String call, int code) {
		String text;
		try {
			// formatMessage can throw for a code it cannot describe; the fallback text keeps the
			// numeric code in the message.
			text = Kernel32Util.formatMessage(code).trim();
		} catch (RuntimeException x) {
			text = "error";
		}
		return new IOException(call + " failed: " + text + " (" + code + ")");
	}

	static IOException lastError(String call) {
		// GetLastError holds only the latest failure, so this must run right after the failing
		// call, before any other Win32 call.
		return error(call, Kernel32.INSTANCE.GetLastError());
	}

	static void check(String call, int code) throws IOException {
		if (code != 0)
			throw error(call, code);
	}

	/** @return the BY_HANDLE_FILE_INFORMATION of a file or folder */
	static Memory fileInformation(String path) throws IOException {
		// Access 0 reads metadata without needing read rights, and backup semantics let CreateFile
		// open a folder as well as a file.
		WinNT.HANDLE h = Kernel32.INSTANCE.CreateFile(path, 0, FILE_SHARE_ALL, null, WinNT.OPEN_EXISTING,
				FILE_FLAG_BACKUP_SEMANTICS, null);
		// A failed CreateFile returns INVALID_HANDLE_VALUE, not null.
		if (WinBase.INVALID_HANDLE_VALUE.equals(h))
			throw lastError("CreateFile " + path);
		try {
			Memory info = new Memory(52);
			if (!Kernel.INSTANCE.GetFileInformationByHandle(h, info))
				throw lastError("GetFileInformationByHandle " + path);
			return info;
		} finally {
			// The handle is closed on both success and failure; the returned memory does not
			// depend on it.
			Kernel32.INSTANCE.CloseHandle(h);
		}
	}

	static long unsigned(int high, int low) {
		// Masking stops sign extension: high 1 and low -1 give 0x1FFFFFFFF (8589934591), not -1.
		return ((high & 0xFFFFFFFFL) << 32) | (low & 0xFFFFFFFFL);
	}

	/** @return the Java time of a FILETIME */
	static long toJavaTime(long fileTime) {
		// FILETIME counts 100 ns ticks, so dividing by 10000 gives milliseconds;
		// 116444736000000000 ticks gives 11644473600000 ms, which minus the offset is 0.
		return fileTime / 10000 - FILETIME_EPOCH_MS;
	}
}
