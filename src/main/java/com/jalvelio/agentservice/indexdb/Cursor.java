/*
 * Wraps another index iterator, forwarding hasNext, next and close while refusing removal.
 */
package com.jalvelio.agentservice.indexdb;

import com.jalvelio.agentframework.index.IndexEntry;
import com.jalvelio.agentframework.index.IndexException;
import com.jalvelio.agentframework.index.IndexIterator;

class Cursor<TIndexEntry extends IndexEntry> implements IndexIterator<TIndexEntry> {
  private final IndexIterator<TIndexEntry> dit;

  Cursor(IndexIterator<TIndexEntry> dit) {
    this.dit = dit;
  }

  @Override
  public boolean hasNext() {
    return dit.hasNext();
  }

  @Override
  public TIndexEntry next() {
    return dit.next();
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException("Entry removal not supported");
  }

  @Override
  public void close() throws IndexException {
    if (dit != null)
      dit.close();
  }

  /**
   * Combines hasNext and next, returning null once the wrapped iterator is exhausted, so callers
   * can loop until null.
   */
  public TIndexEntry moveNext() {
    return hasNext()
        ? next()
        : null;
  }
}
