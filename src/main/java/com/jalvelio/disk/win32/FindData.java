/*
 * Extends the attribute data with what one directory search step returns: the entry's name, a
 * native search handle and two reserved words, all written by the JNI layer. When the
 * reparse-point attribute is set, reserved0 holds the entry's reparse tag, and the two predicates
 * compare it against tag constants to tell mount points and symbolic links apart.
 */
package com.jalvelio.disk.win32;

class FindData extends FileAttributeData {
	private static final int IO_REPARSE_TAG_RESERVED_ZERO = 0;
	private static final int IO_REPARSE_TAG_RESERVED_ONE = 1;
	/**
	 * Narrowing the long literal to int keeps its low 32 bits, which gives the same signed value
	 * reserved0 holds, so tags compare with == directly.
	 */
	private static final int IO_REPARSE_TAG_MOUNT_POINT = (int)0xA0000003L;
	private static final int IO_REPARSE_TAG_HSM = (int)0xC0000004L;
	private static final int IO_REPARSE_TAG_HSM2 = (int)0x80000006L;
	private static final int IO_REPARSE_TAG_DRIVER_EXTENDER = (int)0x80000005L;
	private static final int IO_REPARSE_TAG_SIS = (int)0x80000007L;
	private static final int IO_REPARSE_TAG_DFS = (int)0x8000000AL;
	private static final int IO_REPARSE_TAG_DFSR = (int)0x80000012L;
	private static final int IO_REPARSE_TAG_FILTER_MANAGER = (int)0x8000000BL;
	private static final int IO_REPARSE_TAG_SYMLINK = (int)0xA000000CL;

	
	// Caution: These fields MUST correspond with those defined in the JNI layer!
	// If you add or remove fields, you MUST update the JNI code!
	@SuppressWarnings("unused")
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "UWF_UNWRITTEN_FIELD", justification = "Written from JNI")
	private long findHandle;
	@SuppressWarnings("unused")
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "UWF_UNWRITTEN_FIELD", justification = "Written from JNI")
	private int reserved0;
	@SuppressWarnings("unused")
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "UWF_UNWRITTEN_FIELD", justification = "Written from JNI")
	private int reserved1;
	@SuppressWarnings("unused")
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "UWF_UNWRITTEN_FIELD", justification = "Written from JNI")
	private String fileName;
	{
		// Starts at -1, the value Win32Kernel names INVALID_HANDLE_VALUE, until native code stores
		// a real handle.
		findHandle = -1L;
	}
	
	public long getFindHandle() {
		return findHandle;
	}

	String getFileName() {
		return fileName;
	}
	
	int getReserved0() {
		return reserved0;
	}

	int getReserved1() {
		return reserved1;
	}
	
	public boolean isMountPoint() {
		return this.isReparsePoint() && reserved0 == IO_REPARSE_TAG_MOUNT_POINT;
	}
	
	public boolean isSymbolicLink() {
		return this.isReparsePoint() && reserved0 == IO_REPARSE_TAG_SYMLINK;
	}
}
