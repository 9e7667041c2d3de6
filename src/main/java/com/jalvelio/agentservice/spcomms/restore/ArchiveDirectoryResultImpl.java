/*
 * Holds an error code and a path, set once in the constructor and returned by the
 * ArchiveDirectoryResult getters; the path is stored as given, including null.
 */
package com.jalvelio.agentservice.spcomms.restore;

public class ArchiveDirectoryResultImpl implements ArchiveDirectoryResult
{
  private final int errorCode;
  private final String path;
  
  /**
   * @param errorCode
   * @param path
   */
  public ArchiveDirectoryResultImpl(int errorCode, String path)
  {
    super();
    this.errorCode = errorCode;
    this.path = path;
  }

  public int getErrorCode()
  {
    return errorCode;
  }

  public String getPath()
  {
    return path;
  }
  
  

}
