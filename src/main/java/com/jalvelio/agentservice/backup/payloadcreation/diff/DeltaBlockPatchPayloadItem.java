/*
 * Builds the stream chain that a delta-block patch is written into, and sets the inherited
 * patchOutputStream, compressedBytesCounter and uncompressedBytesCounter fields. Writes enter a
 * ChunkingCounterOutputStream and pass to the chunking stream that the data pack builder returns
 * when called with true. From there they go through a decoupled stream sized by fileSize, then a
 * CheckedOutputStream that feeds every outgoing byte into crcPayloadEntryData, and finally reach
 * the handle's own counter.
 */
package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.datapackformat.DataPackStreamBuilder;
import com.jalvelio.agentframework.datapackformat.chunking.ChunkingCounterOutputStream;
import com.jalvelio.agentframework.datapackformat.chunking.ChunkingOutputStream;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentservice.backup.assets.BackupAssetItem;
import com.jalvelio.agentservice.backup.ontheflytx.PayloadRetryCheck;
import com.jalvelio.agentservice.backup.payload.PayloadEntryProduceHandle;
import com.jalvelio.util.stream.CounterOutputStream;
import com.jalvelio.util.stream.decoupled.DecoupledStreamProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

public class DeltaBlockPatchPayloadItem extends PatchPayloadItem<ChunkingOutputStream>
{
    @SuppressWarnings("squid:S00107")
    public DeltaBlockPatchPayloadItem(Logger logger, MessageBundle logMessages,
                                      DecoupledStreamProvider decoupledStreamProvider,
                                      DataPackStreamBuilder outputDataPackStreamBuilder,
                                      PayloadRetryCheck retryCheck, LockedExceptionCheck lockedCheck)
    {
        super(logMessages, lockedCheck, outputDataPackStreamBuilder, logger, decoupledStreamProvider, retryCheck);
    }

    @Override
    protected void prepareStreams(BackupAssetItem dstAssetHndl, long fileSize, PayloadEntryProduceHandle payloadProduceHandle, CRC32 crcPayloadEntryData) throws IOException
    {
        //Get the base CounterOutputStream from the library
        CounterOutputStream baseCounterOutputStream = payloadProduceHandle.getOutputStream();
        // This counter sits at the bottom of the chain, below the CRC and the decoupler, so it
        // sees only what the data pack stream emits.
        compressedBytesCounter = baseCounterOutputStream;
        //Wrap in CheckedOutputStream to compute CRC32
        OutputStream outputStream = new CheckedOutputStream(baseCounterOutputStream, crcPayloadEntryData);
        //Wrap in decoupler
        outputStream = decoupledStreamProvider.getStream(fileSize, outputStream);
        //Wrap in a chunking data pack stream, which does the compression
        patchOutputStream = outputDataPackStreamBuilder.getStream(outputStream, true);
        // patchOutputStream first holds the raw chunking stream and is then replaced by this
        // counter over it, so every patch write is counted before the data pack stage. Unlike the
        // binary variant, no extra decoupler sits above the counter.
        ChunkingCounterOutputStream counterOutputStream = new ChunkingCounterOutputStream(patchOutputStream);
        uncompressedBytesCounter = counterOutputStream;
        patchOutputStream = counterOutputStream;
    }
}
