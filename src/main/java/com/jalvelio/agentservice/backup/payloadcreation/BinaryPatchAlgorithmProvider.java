/*
 * Lazily creates one BinaryPatchSwitch, initialises it, and hands out that same instance until
 * release discards it.
 */
package com.jalvelio.agentservice.backup.payloadcreation;

import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.settings.Settings;
import com.jalvelio.agentservice.backup.patching.bin.BinaryPatch;
import com.jalvelio.agentservice.backup.patching.bin.BinaryPatchSwitch;
import com.jalvelio.util.invoke.constructs.ex.Provider;
import com.jalvelio.util.stream.Progress;

public class BinaryPatchAlgorithmProvider implements Provider<BinaryPatch> {

    private final MessageBundle resMessages;
    private final Settings settings;
    private final Progress currentProgress;
    private BinaryPatch patch;

    public BinaryPatchAlgorithmProvider(MessageBundle resMessages, Settings settings, Progress currentProgress) {
        this.resMessages = resMessages;
        this.settings = settings;
        this.currentProgress = currentProgress;
    }

    @Override
    public BinaryPatch get() {
        // init runs once per created switch before the switch is stored. After a release, the next
        // get builds and initialises a new one.
        if (patch == null) {
            BinaryPatchSwitch binaryPatchSwitch = new BinaryPatchSwitch(resMessages, settings, currentProgress);
            binaryPatchSwitch.init();
            patch = binaryPatchSwitch;
        }
        return patch;
    }

    public void release() {
        // Calling release when nothing has been created does nothing. Clearing the field
        // afterwards lets a later get start over.
        if (patch == null) {
            return;
        }
        patch.release();
        patch = null;
    }

}
