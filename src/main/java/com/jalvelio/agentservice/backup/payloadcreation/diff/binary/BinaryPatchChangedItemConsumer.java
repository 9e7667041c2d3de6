/*
 * Callback through which BinaryPatchChangedItem lends the current asset stream and its byte
 * counter to the patch code.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff.binary;

import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentservice.backup.ontheflytx.RetryableException;
import com.jalvelio.agentservice.backup.payload.PayloadEntryConsumeHandle;
import com.jalvelio.agentservice.backup.payloadcreation.diff.ChangeError;
import com.jalvelio.util.stream.CounterInputStream;

import java.io.InputStream;

public interface BinaryPatchChangedItemConsumer
{
   /**
    * The caller closes the stream after this returns; the counter reports raw bytes read from the
    * file.
    */
   Result<PayloadEntryConsumeHandle, ChangeError> consume(InputStream newInputStream, CounterInputStream newCounterInputStream) throws RetryableException, InterruptedException;

}
