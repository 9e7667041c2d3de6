package com.jalvelio.agentservice.backup;

import com.jalvelio.agentframework.spcomms.SpTransferListener;
import com.jalvelio.util.stream.Progress;

/**
 * Forwards transfer progress text into the shared Progress, replacing whatever message it held.
 */
final class SpTransferListenerImpl implements SpTransferListener {
    private final Progress currentProgress;

    public SpTransferListenerImpl(Progress currentProgress) {
        this.currentProgress = currentProgress;
    }

    public void transferProgress(String currentOperation) {
        currentProgress.setMessage(currentOperation);
    }
}
