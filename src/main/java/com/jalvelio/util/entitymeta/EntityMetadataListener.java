/*
 * Callback receiving an EntityMetadataEvent through metaDataFound when entity metadata is found.
 */
package com.jalvelio.util.entitymeta;

import java.util.EventListener;

public interface EntityMetadataListener extends EventListener {

	void metaDataFound(EntityMetadataEvent event);
}
