/*
 * Holds the journal values queried from a volume; the constructor is private, so instances are
 * created by the native queryUSNJournal. The tracker uses the ID to detect a recreated journal,
 * FirstUsn to check that its last USN is still present, and NextUsn as the start after a first
 * scan.
 */
package com.jalvelio.agentservice.changejournal.ntfs;

public class UsnJournalData {

	public long UsnJournalID;
	public long FirstUsn;
	public long NextUsn;
	public long LowestValidUsn;
	public long MaxUsn;
	public long MaximumSize;
	public long AllocationDelta;

	private UsnJournalData(long jid,long first, long next, long lowest, long maxusn, long maxsize, long alocd)
	{
		UsnJournalID = jid;
		FirstUsn = first;
		NextUsn = next;
		LowestValidUsn = lowest;
		MaxUsn = maxusn;
		MaximumSize = maxsize;
		AllocationDelta = alocd;		
	}
	
	@Override
	public String toString() {
		return "jid:0x" + Long.toHexString(UsnJournalID)
			+" FirstUsn:0x" + Long.toHexString(FirstUsn)
			+" NextUsn:0x" + Long.toHexString(NextUsn)
			+" LowestUsn:0x" + Long.toHexString(LowestValidUsn)
			+" MaxUsn:0x" + Long.toHexString(MaxUsn)
			+" MaxSize:0x" + Long.toHexString(MaximumSize)
			+" AllocDelta:0x" + Long.toHexString(AllocationDelta);
	}
}
