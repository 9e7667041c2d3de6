package com.jalvelio.agentservice.spcomms.restore;

import com.jalvelio.agentframework.spcomms.LbpRequest;

/**
 * Requests the Online or Offline Dates
 */
public class ArchiveDatesRequest extends LbpRequest
{

  /**
   * Group 1, shared with the other archive requests; no password requestor is passed to the
   * parent.
   */
  public int getRequestGroupID()
  {
    return 1;
  }
 
}
