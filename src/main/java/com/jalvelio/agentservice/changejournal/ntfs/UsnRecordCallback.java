package com.jalvelio.agentservice.changejournal.ntfs;

/**
 * Receives journal records in batches rather than one at a time.
 */
public interface UsnRecordCallback {

	/**
	 * Called each time a batch of UsnRecords has been read from the journal.
	 * @param usnRecords batch of retrieved UsnRecords
	 * @return true -> continue processing, false -> abort processing
	 */
	public boolean record(UsnRecord[] usnRecords);

}
