package com.jalvelio.agentservice.backup.payloadcreation;

/** A position of the progress as recorded at a time (milliseconds). */
class ProgressRecording {

	private final long time;
	private final long position;

	ProgressRecording(long time, long position) {
		this.time = time;
		this.position = position;
	}

	long getTime() {
		return time;
	}

	long getPosition() {
		return position;
	}
}
