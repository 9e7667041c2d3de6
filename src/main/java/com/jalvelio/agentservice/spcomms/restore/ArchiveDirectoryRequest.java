package com.jalvelio.agentservice.spcomms.restore;

import com.jalvelio.agentframework.index.ArchiveDirectoryFormat;
import com.jalvelio.agentframework.spcomms.LbpRequest;
import com.jalvelio.agentframework.spcomms.PasswordRequestor;

import java.util.Date;

/**
 * Request the archived directories on a specific date
 */
public class ArchiveDirectoryRequest extends LbpRequest
{
  private final Date dirDate;
  /**
   * Both fields are final, so another date or format needs a new request.
   */
  private final ArchiveDirectoryFormat format;
  
  /**
   * @param dirDate
   * @param format
   * @param passwordRequestor
   */
  public ArchiveDirectoryRequest(Date dirDate, ArchiveDirectoryFormat format
      , PasswordRequestor passwordRequestor)
  {
    // The requestor comes from the caller, unlike the requests that fetch one from Manager.
    super(passwordRequestor);
    this.dirDate = dirDate;
    this.format = format;
  }

  /**
   * The directory date as requested.
   * 
   * @return directory date, may be null.
   */
  public Date getDirDate()
  {
    return dirDate;
  }

  /**
   * The archive directory return format.
   * 
   * @return the archive directory return format.
   * 
   * @see com.jalvelio.agentframework.index.ArchiveDirectoryFormat
   */
  public ArchiveDirectoryFormat getFormat()
  {
    return format;
  }

  /**
   * @see com.jalvelio.agentframework.spcomms.LbpRequest#getRequestGroupID()
   */
  public int getRequestGroupID()
  {
    // Same group 1 as the dates and files requests.
    return 1;
  }
}
