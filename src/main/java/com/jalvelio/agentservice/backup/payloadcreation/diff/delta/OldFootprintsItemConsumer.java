/*
 * Declares the stage that receives the old block hashes and a provider for the old asset's hash,
 * and returns a payload handle or a change error. With binary patching, the provider shares a
 * digest that is updated as the hashes are read, so the hash is only complete once they have been
 * drained.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff.delta;

import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.agentservice.backup.ontheflytx.RetryableException;
import com.jalvelio.agentservice.backup.patching.delta.BlockHashes;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payloadcreation.diff.ChangeError;
import com.jalvelio.util.invoke.constructs.ex.Provider;

public interface OldFootprintsItemConsumer {
    Result<PayloadEntryConsumeHandle, ChangeError> consume(BlockHashes blockHashes, Provider<Hash> oldHash) throws RetryableException, InterruptedException;
}
