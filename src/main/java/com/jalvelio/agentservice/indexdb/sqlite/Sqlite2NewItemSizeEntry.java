/*
 * Size entry for an item in a new selection, carrying its name, its size and a last modified time
 * kept as text until first requested. Every instance returns the same shared id built from "0".
 */
package com.jalvelio.agentservice.indexdb.sqlite;

import com.jalvelio.agentframework.index.SelectedItemId;
import com.jalvelio.agentframework.index.payloadsize.NewItemSizeEntry;

class Sqlite2NewItemSizeEntry implements NewItemSizeEntry<SelectedItemId> {

  private final static SelectedItemId Dummy = new SelectedItemId("0");
  private final String name;
  private final long size;
  private final String lastModifiedText;
  private long lastModified = -1;

  Sqlite2NewItemSizeEntry(String name, long size, String lastModifiedText) {
    this.name = name;
    this.size = size;
    this.lastModifiedText = lastModifiedText;
  }

  @Override
  public SelectedItemId getId() {
    return Dummy;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public long getSize() {
    return size;
  }

  @Override
  public long getLastModified() {
    // On the first call the text is parsed as seconds and scaled to milliseconds, then cached,
    // with -1 meaning not yet parsed; for example "1500000000" becomes 1500000000000. A parse
    // failure throws NumberFormatException on every call because nothing is cached.
    if (lastModified == -1) {
      lastModified = Long.parseLong(lastModifiedText) * 1000;
    }
    return lastModified;
  }
}
