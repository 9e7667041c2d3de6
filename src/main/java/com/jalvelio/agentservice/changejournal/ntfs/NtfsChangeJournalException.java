package com.jalvelio.agentservice.changejournal.ntfs;

/**
 * A failure reading an NTFS change journal: 1 iteration incomplete, 2 journal not usable for the first scan, 3 map
 * incomplete after a rebuild; the native layer may report others.
 */
public class NtfsChangeJournalException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public NtfsChangeJournalException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
