/*
 * Extends a backup asset with a read path, an encryption flag, and a content stream that can be
 * opened and invalidated.
 */
package com.jalvelio.agentservice.backup.assets;

import java.io.IOException;
import java.io.InputStream;

public interface BackupAssetItem extends BackupAsset
{
	String getReadPath();

	boolean isEncrypted();

	InputStream getInputStream() throws IOException;

	void invalidateInputStream();
}
