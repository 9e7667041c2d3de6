package com.jalvelio.agentservice.backup.payloadcreation.diff;

import com.jalvelio.agentframework.datapackformat.DataPackStreamBuilder;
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

/**
 * An item that compresses and adds to the payload.
 */
public class BinaryPatchPayloadItem extends PatchPayloadItem
{
    @SuppressWarnings("squid:S00107")
    public BinaryPatchPayloadItem(Logger logger, MessageBundle logMessages, DecoupledStreamProvider decoupledStreamProvider,
                                  DataPackStreamBuilder outputDataPackStreamBuilder, PayloadRetryCheck retryCheck, LockedExceptionCheck lockedCheck)
    {
        super(logMessages, lockedCheck, outputDataPackStreamBuilder, logger, decoupledStreamProvider, retryCheck);
    }

    /**
     * The patch output is wrapped in this order: second decoupler, uncompressed counter, data pack
     * compression, first decoupler, CRC, and then the handle's counter. So bytes written to
     * patchOutputStream are counted, compressed, checksummed and counted again before they reach
     * the payload.
     */
    protected void prepareStreams(BackupAssetItem assetItem, long size, PayloadEntryProduceHandle payloadProduceHandle, CRC32 crcPayloadEntryData) throws IOException
    {
        //Get the base CounterOutputStream from the library
        CounterOutputStream counterOutputStream = payloadProduceHandle.getOutputStream();
        compressedBytesCounter = counterOutputStream;
        //Wrap in CheckedOutputStream to compute CRC32
        OutputStream outputStream = counterOutputStream;
        // The CRC sits below the compression, so it covers the compressed bytes as stored in the
        // payload entry.
        outputStream = new CheckedOutputStream(outputStream, crcPayloadEntryData);
        //Wrap in decoupler
        outputStream = decoupledStreamProvider.getStream(size, outputStream);
        //Wrap in a data pack stream, which does the compression
        outputStream = outputDataPackStreamBuilder.getStream(outputStream, false);
        // This counter sits above the compressor, so it counts bytes before compression.
        counterOutputStream = new CounterOutputStream(outputStream);
        uncompressedBytesCounter = counterOutputStream;
        //Wrap the uncompressed counter in a second decoupler for the patch output
        patchOutputStream = decoupledStreamProvider.getStream(size, counterOutputStream);
    }
}
