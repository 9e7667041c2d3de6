/*
 * Stores an error code and two date arrays in final fields and returns them from the getters.
 */
package com.jalvelio.agentservice.spcomms.restore;

public class ArchiveDatesResultImpl implements ArchiveDatesResult
{
  private final int errorCode;
  private final long[] onlineDates;
  private final long[] offlineDates;

  public ArchiveDatesResultImpl(int errorCode, long[] onlineDates ,long[] offlineDates)
  {
    super();
    this.errorCode = errorCode;
    // The arrays are kept by reference, so the caller and this object share their contents.
    this.onlineDates = onlineDates;
    this.offlineDates = offlineDates;
  }

  public int getErrorCode()
  {
    return errorCode;
  }

  public long[] getOnlineDates()
  {
    return onlineDates;
  }

  public long[] getOfflineDates()
  {
    return offlineDates;
  }
  
}
