package com.jalvelio.agentframework.pause;

/**
 * The points of a backup or restore where a pause can hold the process, each tied to the id of the backup event
 * fired there.
 */
public enum PausePoint {
	THREAD_EXIT(0, "Backup thread exits"),
	BACKUP_START(1, "Backup starts"),
	BACKUP_END(2, "Backup data created"),
	TRANSFER_START(5, "Transfer starts"),
	TRANSFER_STOP(6, "Transfer ends"),
	BACKUP_PENULTIMATE_END(7, "Backup completes, before the thread exits"),
	CACHE_UPDATE_START(8, "Cache update starts"),
	CACHE_UPDATE_STOP(9, "Cache update ends"),
	OPENING_CONNECTION(11, "Connection opens"),
	CLOSING_CONNECTION(12, "Connection closes"),
	COMPRESSION_AND_PATCHING(15, "Compression and patching start"),
	RESTORE_START(16, "Restore starts"),
	RESTORE_TRANSFER_START(17, "Restore transfer starts"),
	RESTORE_TRANSFER_END(18, "Restore transfer ends"),
	RESTORE_END(19, "Restore ends"),
	FILE_COLLECTION(21, "File collection starts"),
	VSS_INITIALISED(22, "VSS initialised");

	private final int eventId;
	private final String helpString;

	PausePoint(int eventId, String helpString) {
		this.eventId = eventId;
		this.helpString = helpString;
	}

	/**
	 * The pause point of a backup event id, or null if that event has none.
	 */
	public static PausePoint valueOf(int eventId) {
		for (PausePoint p : values()) {
			if (p.eventId == eventId) {
				return p;
			}
		}
		return null;
	}

	/**
	 * The pause point of a name as {@link #getPointName()} gives it (or the constant's name).
	 */
	public static PausePoint fromName(String name) {
		for (PausePoint p : values()) {
			if (p.getPointName().equalsIgnoreCase(name) || p.name().equalsIgnoreCase(name)) {
				return p;
			}
		}
		throw new IllegalArgumentException("Unknown pause point: " + name);
	}

	public String getPointName() {
		return name().toLowerCase().replace('_', '-');
	}

	public String getHelpString() {
		return helpString;
	}
}
