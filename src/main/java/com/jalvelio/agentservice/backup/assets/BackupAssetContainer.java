/*
 * Marks a BackupAsset as a container type; it adds no methods of its own.
 */
package com.jalvelio.agentservice.backup.assets;

public interface BackupAssetContainer extends BackupAsset
{
}
