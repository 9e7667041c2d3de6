/*
 * Holds the attributes, timestamps and size of one file system entry, filled field by field from
 * native code, and answers questions about it by testing single bits of the attribute mask. Each
 * predicate masks one FILE_ATTRIBUTE_* bit and compares the result with that bit, so other set
 * bits never affect it. FindData extends it with the fields a directory search adds.
 */
package com.jalvelio.disk.win32;

class FileAttributeData {
	
	private static final int FILE_ATTRIBUTE_ARCHIVE = 0x20;
	private static final int FILE_ATTRIBUTE_COMPRESSED = 0x800;
	private static final int FILE_ATTRIBUTE_DEVICE = 0x40;
	private static final int FILE_ATTRIBUTE_DIRECTORY = 0x10;
	private static final int FILE_ATTRIBUTE_ENCRYPTED = 0x4000;
	private static final int FILE_ATTRIBUTE_HIDDEN = 0x2;
	private static final int FILE_ATTRIBUTE_INTEGRITY_STREAM = 0x8000;
	private static final int FILE_ATTRIBUTE_NORMAL = 0x80;
	private static final int FILE_ATTRIBUTE_NOT_CONTENT_INDEXED = 0x2000;
	private static final int FILE_ATTRIBUTE_NO_SCRUB_DATA = 0x20000;
	private static final int FILE_ATTRIBUTE_OFFLINE = 0x1000;
	private static final int FILE_ATTRIBUTE_READONLY = 1;
	private static final int FILE_ATTRIBUTE_REPARSE_POINT = 0x400;
	private static final int FILE_ATTRIBUTE_SPARSE_FILE = 0x200;
	private static final int FILE_ATTRIBUTE_SYSTEM = 4;
	private static final int FILE_ATTRIBUTE_TEMPORARY = 0x100;
	private static final int FILE_ATTRIBUTE_VIRTUAL = 0x10000;
		
	// Caution: These fields MUST correspond with those defined in the JNI layer!
	// If you add or remove fields or members, you MUST update the JNI code!
	private int	fileAttributes;
	private long	creationTime;
	private long	lastAccessTime;
	private long	lastWriteTime;
	private long fileSize;
	
	public int getFileAttributes() {
		return fileAttributes;
	}
	
	public long getCreationTime() {
		return creationTime;
	}
	
	public long getLastAccessTime() {
		return lastAccessTime;
	}
	
	public long getLastWriteTime() {
		return lastWriteTime;
	}

	public long getFileSize() {
		return fileSize;
	}
	
	/**
	 * Masking and then comparing with the bit itself means that, for example, 0x12 (hidden
	 * directory) is a directory and 0x20 (archive only) is not.
	 */
	boolean isDirectory() {
		return (fileAttributes & FILE_ATTRIBUTE_DIRECTORY) == FILE_ATTRIBUTE_DIRECTORY;
	}

	/**
	 * True when any one of nine file-like bits is set: for example 0x20 (archive) or 0x21 (archive
	 * and read-only) yields true, while 0x100 (temporary only) or 0x1000 (offline only) yields
	 * false because neither bit is in the list. A directory that also carries the hidden or system
	 * bit passes too, so callers must test isDirectory first.
	 */
	boolean isItem() {
		return	(fileAttributes & FILE_ATTRIBUTE_NORMAL) == FILE_ATTRIBUTE_NORMAL ||
				(fileAttributes & FILE_ATTRIBUTE_ARCHIVE) == FILE_ATTRIBUTE_ARCHIVE ||
				(fileAttributes & FILE_ATTRIBUTE_HIDDEN) == FILE_ATTRIBUTE_HIDDEN ||
				(fileAttributes & FILE_ATTRIBUTE_COMPRESSED) == FILE_ATTRIBUTE_COMPRESSED ||
				(fileAttributes & FILE_ATTRIBUTE_ENCRYPTED) == FILE_ATTRIBUTE_ENCRYPTED ||
				(fileAttributes & FILE_ATTRIBUTE_READONLY) == FILE_ATTRIBUTE_READONLY ||
				(fileAttributes & FILE_ATTRIBUTE_SPARSE_FILE) == FILE_ATTRIBUTE_SPARSE_FILE ||
				(fileAttributes & FILE_ATTRIBUTE_NOT_CONTENT_INDEXED) == FILE_ATTRIBUTE_NOT_CONTENT_INDEXED ||
				(fileAttributes & FILE_ATTRIBUTE_SYSTEM) == FILE_ATTRIBUTE_SYSTEM;
				// Not used for items: FILE_ATTRIBUTE_DEVICE, FILE_ATTRIBUTE_VIRTUAL, FILE_ATTRIBUTE_INTEGRITY_STREAM
	}
	
	boolean isOffline() {
		return (fileAttributes & FILE_ATTRIBUTE_OFFLINE) == FILE_ATTRIBUTE_OFFLINE;
	}

	boolean isReparsePoint() {
		return (fileAttributes & FILE_ATTRIBUTE_REPARSE_POINT) == FILE_ATTRIBUTE_REPARSE_POINT;
	}
	
	boolean isTemporary() {
		return (fileAttributes & FILE_ATTRIBUTE_TEMPORARY) == FILE_ATTRIBUTE_TEMPORARY;
	}

	public boolean isHidden() {
		return (fileAttributes & FILE_ATTRIBUTE_HIDDEN) == FILE_ATTRIBUTE_HIDDEN;
	}
	
	public boolean isSystem() {
		return (fileAttributes & FILE_ATTRIBUTE_SYSTEM) == FILE_ATTRIBUTE_SYSTEM;
	}
}
