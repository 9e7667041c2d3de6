/*
 * Byte codes for server-side restore commands, kept as public constants in a class with no
 * instance state.
 */
package com.jalvelio.agentservice.spcomms.restore;

/**
 * Server Side Restore commands.
 */
public class SsRestoreCommands
{

  public static final byte GET_DATE_LIST = 2;
  public static final byte GET_ARC_DIR = 3;
  public static final byte GET_ARC_FILES = 4;
  public static final byte GET_BACKUPSET_DATE_LIST = 9;
  
}
