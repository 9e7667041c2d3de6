/*
 * Declares the stage after the new asset is opened: it receives the wrapped stream to read and the
 * counter beneath it, and it returns a payload handle or a change error.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff.delta;

import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentservice.backup.ontheflytx.RetryableException;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payloadcreation.diff.ChangeError;
import com.jalvelio.util.stream.CounterInputStream;

import java.io.InputStream;

public interface DeltaPatchChangedItemConsumer {
    Result<PayloadEntryConsumeHandle, ChangeError> consume(InputStream newInputStream, CounterInputStream newCounterInputStream) throws RetryableException, InterruptedException;
}
