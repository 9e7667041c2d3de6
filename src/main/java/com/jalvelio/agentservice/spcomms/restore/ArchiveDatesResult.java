/*
 * Read-only view of an error code with online and offline date arrays.
 */
package com.jalvelio.agentservice.spcomms.restore;

public interface ArchiveDatesResult
{
  int getErrorCode();
  long[] getOnlineDates();
  long[] getOfflineDates();
}
