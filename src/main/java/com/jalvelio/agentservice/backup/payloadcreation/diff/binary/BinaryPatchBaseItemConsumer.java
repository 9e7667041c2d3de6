/*
 * Callback through which BinaryPatchBaseItem lends its decoded old-item stream, hash provider and
 * byte counter to the code that builds a patch.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff.binary;

import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.agentservice.backup.ontheflytx.RetryableException;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payloadcreation.diff.ChangeError;
import com.jalvelio.util.invoke.constructs.ex.Provider;
import com.jalvelio.util.stream.CounterInputStream;

import java.io.InputStream;

public interface BinaryPatchBaseItemConsumer
{
   /**
    * Called once while the stream is open; the caller closes the stream after this returns, so it
    * must not be kept.
    */
   Result<PayloadEntryConsumeHandle, ChangeError> consume(InputStream oldInputStream, Provider<Hash> oldHash, CounterInputStream oldCounterInputStream) throws RetryableException, InterruptedException;

}
