/*
 * Read-only view of an error code and the path returned with it.
 */
package com.jalvelio.agentservice.spcomms.restore;

public interface ArchiveDirectoryResult
{
  int getErrorCode();
  String getPath();
}
