package com.jalvelio.util.entitymeta;

/** Makes something (e.g. a view factory) from entity metadata. */
public interface EntityMetadataInterpreter<T> {

	T interpretMetadata(EntityMetadata metaData);
}
