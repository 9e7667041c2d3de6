/*
 * Package-local name for the shared row entry iterator interface; it adds no members.
 */
package com.jalvelio.agentservice.indexdb;

import com.jalvelio.agentframework.index.shared.IndexRowEntryIteratorI;

public interface IndexRowEntryIterator extends IndexRowEntryIteratorI {
}
