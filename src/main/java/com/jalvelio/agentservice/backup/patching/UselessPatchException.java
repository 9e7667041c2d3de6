package com.jalvelio.agentservice.backup.patching;

import java.io.IOException;

/**
 * This exception is thrown by patching algorithms in the case when it realizes that no meaningful patch can be created.
 */
public class UselessPatchException extends IOException {
	/**
	 * Input position reached when patching gave up; ParallelBinaryPatch passes the number of
	 * new-file bytes read so far.
	 */
	private long atPos;
	private int badBlockCnt;
	private long newFileSize;

    /**
     * Creates a new UselessPatchException.
     * @param msg the message describing the exception
     * @param atPos the position where the exception occured in the input file
     * @param newFileSize the size of the new file
     * @param badBlockCnt the number of bad blocks encountered during patching
     */
	public UselessPatchException(String msg, long atPos, long newFileSize, int badBlockCnt) {
		super(msg);
		this.atPos = atPos;
		this.badBlockCnt = badBlockCnt;
		this.newFileSize = newFileSize;
	}

	public long getAtPos() {
		return atPos;
	}

	public int getBadBlockCnt() {
		return badBlockCnt;
	}

	public long getNewFileSize() {
		return newFileSize;
	}
}
