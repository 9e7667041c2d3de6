/*
 * Accepts notices of added payload entries and ignores them, leaving the entry handle untouched.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentservice.backup.backgroundtx.PayloadEntryAddedListener;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;

public class NoOpPayloadEntryAddedListener implements PayloadEntryAddedListener {
    public void entryAdded(PayloadEntryConsumeHandle entryHandle) {
        //Nothing
    }

}
