/*
 * Callback told of each payload entry that is added; it receives the entry's consume handle.
 */
package com.jalvelio.agentservice.backup.backgroundtx;

import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;

public interface PayloadEntryAddedListener {
  void entryAdded(PayloadEntryConsumeHandle entryHandle);
}
