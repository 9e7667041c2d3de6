package com.jalvelio.agentframework.os.win32;

import com.jalvelio.util.exceptions.ErrorCodeException;
import com.sun.jna.Memory;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;

/** Windows file and process calls for backup and restore: handles, attributes, security descriptors, privileges, disk space. */
public final class BackupApi {

	/**
	 * GetFileAttributes reports failure with INVALID_FILE_ATTRIBUTES, which reads as -1 in a Java
	 * int.
	 */
	private static final int INVALID_FILE_ATTRIBUTES = -1;

	private BackupApi() {
	}

	/** @return the handle (CreateFile with a null security attributes and template when 0) */
	public static long CreateFile(String name, int access, int share, long securityAttributes, int disposition,
			int flags, long template) throws IOException {
		// A template of 0 passes a null handle.
		WinNT.HANDLE h = Kernel32.INSTANCE.CreateFile(name, access, share, null, disposition, flags,
				template != 0 ? new WinNT.HANDLE(new Pointer(template)) : null);
		if (WinBase.INVALID_HANDLE_VALUE.equals(h))
			throw Win32Calls.lastError("CreateFile " + name);
		// The raw handle value is returned. The caller must release it with CloseHandle.
		return Pointer.nativeValue(h.getPointer());
	}

	public static void CloseHandle(long handle) throws IOException {
		if (!Kernel32.INSTANCE.CloseHandle(new WinNT.HANDLE(new Pointer(handle))))
			throw Win32Calls.lastError("CloseHandle");
	}

	public static int GetFileAttributes(String path) throws ErrorCodeException, IOException {
		int attributes = Kernel32.INSTANCE.GetFileAttributes(path);
		if (attributes == INVALID_FILE_ATTRIBUTES) {
			int code = Kernel32.INSTANCE.GetLastError();
			throw new ErrorCodeException("GetFileAttributes " + path + " failed", code);
		}
		return attributes;
	}

	public static void SetFileAttributes(String path, int attributes) throws IOException {
		if (!Kernel32.INSTANCE.SetFileAttributes(path, new WinDef.DWORD(attributes)))
			throw Win32Calls.lastError("SetFileAttributes " + path);
	}

	/**
	 * Reads the owner, group and DACL of a file into the buffer.
	 * @return the length of the security descriptor
	 */
	public static int readSecurityDescriptor(String path, byte[] buffer, int length)
			throws ErrorCodeException, IOException {
		// JNA Memory cannot be zero bytes, so at least one byte is allocated.
		Memory sd = new Memory(Math.max(length, 1));
		IntByReference needed = new IntByReference();
		// When the buffer is too small the call fails. The message then carries the size needed,
		// so the caller can retry with a larger buffer.
		if (!Advapi32.INSTANCE.GetFileSecurity(path, Win32Calls.SECURITY_INFO, sd, length, needed)) {
			int code = Kernel32.INSTANCE.GetLastError();
			throw new ErrorCodeException("GetFileSecurity " + path + " failed (needs " + needed.getValue() + " bytes)",
					code);
		}
		// If length is 512 and needed is 120, 120 bytes are copied. If needed is 0, all 512 are
		// copied.
		int size = Math.min(needed.getValue() > 0 ? needed.getValue() : length, length);
		sd.read(0, buffer, 0, size);
		return size;
	}

	/** Sets the owner, group and DACL of a file from the descriptor at offset in data. */
	public static void writeSecurityDescriptor(String path, byte[] data, int offset, int length) throws IOException {
		Memory sd = new Memory(Math.max(length, 1));
		sd.write(0, data, offset, length);
		if (!Advapi32.INSTANCE.SetFileSecurity(path, Win32Calls.SECURITY_INFO, sd))
			throw Win32Calls.lastError("SetFileSecurity " + path);
	}

	/** Enables or disables a privilege (e.g. "SeBackupPrivilege") of the process. */
	public static void setPrivilege(String privilege, boolean enable) throws InterruptedException, IOException {
		// Interruption is checked before any native call.
		if (Thread.interrupted())
			throw new InterruptedException("Setting privilege " + privilege + " interrupted");
		if (!Platform.isWindows())
			throw new IOException("No Windows privilege " + privilege + " on " + System.getProperty("os.name"));
		WinNT.HANDLEByReference token = new WinNT.HANDLEByReference();
		if (!Advapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(),
				WinNT.TOKEN_ADJUST_PRIVILEGES | WinNT.TOKEN_QUERY, token))
			throw Win32Calls.lastError("OpenProcessToken");
		try {
			WinNT.LUID luid = new WinNT.LUID();
			if (!Advapi32.INSTANCE.LookupPrivilegeValue(null, privilege, luid))
				throw Win32Calls.lastError("LookupPrivilegeValue " + privilege);
			WinNT.TOKEN_PRIVILEGES tp = new WinNT.TOKEN_PRIVILEGES(1);
			tp.Privileges[0] = new WinNT.LUID_AND_ATTRIBUTES(luid,
					new WinDef.DWORD(enable ? WinNT.SE_PRIVILEGE_ENABLED : 0));
			// AdjustTokenPrivileges succeeds even when the privilege was not granted. Only the
			// last error ERROR_NOT_ALL_ASSIGNED shows that.
			if (!Advapi32.INSTANCE.AdjustTokenPrivileges(token.getValue(), false, tp, 0, null, null))
				throw Win32Calls.lastError("AdjustTokenPrivileges " + privilege);
			if (enable && Kernel32.INSTANCE.GetLastError() == WinError.ERROR_NOT_ALL_ASSIGNED)
				throw Win32Calls.lastError("AdjustTokenPrivileges " + privilege);
		} finally {
			// The token handle is closed on every path.
			Kernel32.INSTANCE.CloseHandle(token.getValue());
		}
	}

	/** @return the bytes free for the user on the volume of the path, -1 if unknown */
	public static long getFreeDiskSpace(String path) {
		WinNT.LARGE_INTEGER free = new WinNT.LARGE_INTEGER();
		// These are the bytes free to the calling user, which a disk quota can make smaller than
		// the volume's free space.
		return Kernel32.INSTANCE.GetDiskFreeSpaceEx(path, free, null, null) ? free.getValue() : -1;
	}

	/** @return the size of the volume of the path, -1 if unknown */
	public static long getTotalDiskSpace(String path) {
		WinNT.LARGE_INTEGER total = new WinNT.LARGE_INTEGER();
		return Kernel32.INSTANCE.GetDiskFreeSpaceEx(path, null, total, null) ? total.getValue() : -1;
	}
}
