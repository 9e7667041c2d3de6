/*
 * Tells whether the backup goes to a snapshot target.
 */
package com.jalvelio.agentservice.backup;

public interface BackupTarget {

	boolean isSnapshot();

}
