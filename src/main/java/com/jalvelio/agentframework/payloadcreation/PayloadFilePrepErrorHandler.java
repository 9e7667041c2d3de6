package com.jalvelio.agentframework.payloadcreation;

import com.jalvelio.agentframework.index.ExtraData;
import com.jalvelio.agentframework.index.MetaData;

/**
 * Told by the payload creation when a file could not be prepared and was skipped.
 */
public interface PayloadFilePrepErrorHandler {
	void skipOfAddedAsset(String fullIndexPath, MetaData meta, ExtraData extra);

	void skipOfChangedAsset(String fullIndexPath, MetaData meta, ExtraData extra);
}
