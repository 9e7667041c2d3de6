/*
 * Declares five calls that each may throw any Exception; getFiles and getFilesDetail take a date
 * and a string and return untyped arrays.
 */
package com.jalvelio.agentservice.spcomms.restore;

import java.util.Date;

public interface BackupClient
{
  public String Test(String s) throws Exception;
  public String[] getDirs(Date route) throws Exception;
  public Date[] getDates() throws Exception;
  public Object[] getFiles(java.util.Date route0, java.lang.String route1) throws Exception;
  public Object[] getFilesDetail(java.util.Date route0, java.lang.String route1) throws Exception;
}
