/*
 * Holds the id and name of one directory item for payload size reporting, returning both unchanged
 * through the DirectoryItemSizeEntry accessors.
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.index.IndexEntryId;
import com.jalvelio.agentframework.index.payloadsize.DirectoryItemSizeEntry;

class Sqlite2DirectoryItemSizeEntry<TId extends IndexEntryId> implements DirectoryItemSizeEntry<TId> {

  private final TId id;
  private final String name;

  Sqlite2DirectoryItemSizeEntry(TId id, String name) {
    this.id = id;
    this.name = name;
  }

  @Override
  public TId getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }
}
