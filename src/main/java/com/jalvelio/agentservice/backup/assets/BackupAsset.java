/*
 * Describes an asset in a backup by two paths: one for the index and one for display.
 */
package com.jalvelio.agentservice.backup.assets;

public interface BackupAsset
{
	String getIndexPath();

	String getDisplayPath();
}
