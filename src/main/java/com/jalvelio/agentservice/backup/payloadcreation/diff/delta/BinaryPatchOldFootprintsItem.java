/*
 * Uses the cached old asset itself as the footprints for binary patching. The cached file is
 * opened, decoded from data-pack format, counted and digested while it is read, and then handed to
 * BinaryPatchBlockHashes for block-by-block hashing. openFootprintsStream must run before
 * loadFootprints, because it sets the counter that loadFootprints passes on. The base size and the
 * old hash are therefore only final once the stream has been read to its end, which is why this
 * item reports that a drain is required.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff.delta;

import com.jalvelio.agentframework.cache.FileCache;
import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentservice.backup.ontheflytx.PayloadRetryCheck;
import com.jalvelio.agentservice.backup.patching.delta.Block;
import com.jalvelio.agentservice.backup.patching.delta.BlockHashes;
import com.jalvelio.agentservice.backup.payloadcreation.diff.MessageDigestHashProvider;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.constructs.ex.Provider;
import com.jalvelio.util.stream.CounterInputStream;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/**
 * Stage for reading binary patch footprints.
 *
 */
public class BinaryPatchOldFootprintsItem extends AbstractOldFootprintsItem {
    private final FileCache fileCache;
    private final IndexRowEntryI oldEntry;
    private final DecoupledStreamProvider decoupledStreamProvider;
    private final Transform<Block, Hash> blockHashTransform;
    /**
     * The digest stream in openFootprintsStream and oldHashProvider share this one instance, so
     * the digest covers only the bytes that have actually been read.
     */
    private final MessageDigest oldHashDigest;
    private final Provider<Hash> oldHashProvider;

    /**
     * Null until openFootprintsStream runs, and replaced on each call to it.
     */
    private CounterInputStream oldCounterInputStream;

    public BinaryPatchOldFootprintsItem(Logger logger,
                                        MessageBundle messages,
                                        PayloadRetryCheck retryCheck,
                                        FileCache fileCache,
                                        DecoupledStreamProvider decoupledStreamProvider,
                                        Transform<Block, Hash> blockHashTransform,
                                        IndexRowEntryI oldEntry,
                                        MessageDigest oldHashDigest) {
        super(logger, messages, retryCheck);
        this.fileCache = fileCache;
        this.decoupledStreamProvider = decoupledStreamProvider;
        this.blockHashTransform = blockHashTransform;
        this.oldEntry = oldEntry;
        this.oldHashDigest = oldHashDigest;
        // Wraps the same digest instance that the footprints stream updates, not a separate copy.
        this.oldHashProvider = new MessageDigestHashProvider(oldEntry.getHashType(), oldHashDigest);
    }

    @Override
    public boolean isDrainRequiredForAccurateBaseSizeAndOldHash() {
        // Binary patches always drain the old footprints because...
        // * The base size is counted while the old asset is read.
        // * The old hash is digested while the old asset is read.
        return true;
    }

    @Override
    protected InputStream openFootprintsStream() throws IOException {
        InputStream oldInputStream = this.fileCache.getInputStream(this.oldEntry);
        oldInputStream = this.decoupledStreamProvider.getStream(this.oldEntry.getAssetSize(), oldInputStream);
        // Decoding sits below the counter and the digest, so both see the decoded asset bytes and
        // not the cached data-pack bytes; the base size is therefore the decoded length.
        oldInputStream = new DataPackInputStream(oldInputStream);
        oldInputStream = this.decoupledStreamProvider.getStream(this.oldEntry.getAssetSize(), oldInputStream);
        // Kept in a field so that loadFootprints can hand it to BinaryPatchBlockHashes as the
        // source of the base size.
        this.oldCounterInputStream = new CounterInputStream(oldInputStream);
        oldInputStream = this.oldCounterInputStream;
        // The digest stream lies above the counter, so every byte that is hashed has also been
        // counted.
        oldInputStream = new DigestInputStream(oldInputStream, this.oldHashDigest);
        return this.decoupledStreamProvider.getStream(this.oldEntry.getAssetSize(), oldInputStream);
    }

    @Override
    protected BlockHashes loadFootprints(InputStream inputStream) throws IOException {
        // Uses the counter set by the latest openFootprintsStream call; before that call it would
        // pass null.
        return new BinaryPatchBlockHashes(inputStream, this.oldCounterInputStream, this.blockHashTransform);
    }

    @Override
    protected Provider<Hash> getOldHashProvider() {
        return this.oldHashProvider;
    }
}
