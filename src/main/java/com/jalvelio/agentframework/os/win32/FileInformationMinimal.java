package com.jalvelio.agentframework.os.win32;

/** A file's size and last write time (Java time), filled by {@link Util#getFileInformationMinimal}. */
public class FileInformationMinimal {

	public long fileSize;

	public long ftLastWriteTime;
}
