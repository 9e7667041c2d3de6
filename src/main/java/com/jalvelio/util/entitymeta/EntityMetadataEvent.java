package com.jalvelio.util.entitymeta;

import java.util.EventObject;

/** Tells that the metadata of an entity was found (null when there is none). */
public class EntityMetadataEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient EntityMetadata metaData;

	public EntityMetadataEvent(Object source, EntityMetadata metaData) {
		super(source);
		this.metaData = metaData;
	}

	public EntityMetadata getMetaData() {
		return metaData;
	}
}
