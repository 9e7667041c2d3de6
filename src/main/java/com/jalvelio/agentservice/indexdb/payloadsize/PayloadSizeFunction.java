/*
 * Marks the per-item handlers the payload size calculator accepts, each getting onNew, onCommon
 * and onOld callbacks for old and new index entries.
 */
package com.jalvelio.agentservice.indexdb.payloadsize;

import com.jalvelio.agentframework.index.OldBackupItemId;
import com.jalvelio.agentframework.index.SelectedItemId;
import com.jalvelio.agentframework.index.payloadsize.NewItemSizeEntry;
import com.jalvelio.agentframework.index.payloadsize.OldItemSizeEntry;
import com.jalvelio.agentservice.indexdb.IndexComparisonHandler;

public interface PayloadSizeFunction extends IndexComparisonHandler<OldItemSizeEntry<OldBackupItemId>, NewItemSizeEntry<SelectedItemId>> {}
