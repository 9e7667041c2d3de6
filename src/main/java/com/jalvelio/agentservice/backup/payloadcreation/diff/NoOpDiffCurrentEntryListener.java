/*
 * A CurrentEntryListener that ignores every path reported to it.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.backup.CurrentEntryListener;

public class NoOpDiffCurrentEntryListener implements CurrentEntryListener {

    @Override
    public void currentEntry(String path) {
    }

}
