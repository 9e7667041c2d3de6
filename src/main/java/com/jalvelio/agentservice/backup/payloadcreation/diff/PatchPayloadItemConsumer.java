/*
 * Callback that write uses to hand over an entry, the CRC value and the uncompressed and
 * compressed payload sizes; an error result makes write cancel the output.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.index.cnp.Result;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;

public interface PatchPayloadItemConsumer {

    Result<Boolean, ChangeError> consume(IndexRowEntryI rowEntry,
                                          int crcValue,
                                          long uncompressedPayloadSize,
                                          long compressedPayloadSize) throws InterruptedException;

}
