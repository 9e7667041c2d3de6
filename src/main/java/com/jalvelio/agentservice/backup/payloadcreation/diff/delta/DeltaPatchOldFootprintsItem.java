/*
 * Reads previously stored delta footprints from a file through the given loader; the old hash is
 * supplied by the caller rather than computed. Because the footprints file is separate from the
 * old asset, nothing is counted or digested while it is read, so no drain is needed.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff.delta;

import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentservice.backup.ontheflytx.PayloadRetryCheck;
import com.jalvelio.agentservice.backup.patching.delta.BlockHashes;
import com.jalvelio.agentservice.backup.patching.delta.DeltaBlockFootprintLoader;
import com.jalvelio.util.invoke.constructs.ex.Provider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DeltaPatchOldFootprintsItem extends AbstractOldFootprintsItem {
    private final DeltaBlockFootprintLoader footprintLoader;
    private final File footprintsFile;
    private final Provider<Hash> oldHash;

    public DeltaPatchOldFootprintsItem(
            Logger logger,
            MessageBundle messages,
            PayloadRetryCheck retryCheck,
            DeltaBlockFootprintLoader footprintLoader,
            File footprintsFile,
            Provider<Hash> oldHash
    ) {
        super(logger, messages, retryCheck);
        this.footprintLoader = footprintLoader;
        this.footprintsFile = footprintsFile;
        this.oldHash = oldHash;
    }

    @Override
    protected InputStream openFootprintsStream() throws FileNotFoundException {
        // The file is opened anew on each call; if the file is missing, FileNotFoundException goes
        // to the caller.
        InputStream footprintsInputStream = new FileInputStream(this.footprintsFile);
        footprintsInputStream = new BufferedInputStream(footprintsInputStream);
        return footprintsInputStream;
    }

    @Override
    protected BlockHashes loadFootprints(InputStream inputStream) throws IOException {
        // Parsing is left entirely to the loader, including how much of the stream it reads.
        return this.footprintLoader.loadFootprints(inputStream);
    }

    @Override
    public boolean isDrainRequiredForAccurateBaseSizeAndOldHash() {
        // False because the old hash comes from the constructor and does not depend on how far
        // this stream is read.
        return false;
    }

    @Override
    protected Provider<Hash> getOldHashProvider() {
        return this.oldHash;
    }
}
