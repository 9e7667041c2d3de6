/*
 * Consumes an entry sent whole as a DataPack-compressed payload. The payload is either decoded on
 * the fly into the target, or stored still compressed in a .ztmp file named after the name hash in
 * the restore directory. In the stored case, finish then marks the entry as compressed.
 */
package com.jalvelio.agentservice.restore;

import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.spcomms.TransferException;
import com.jalvelio.agentservice.spcomms.TransferStatistics;
import com.jalvelio.agentservice.spcomms.restore.RestoreRequest;
import com.jalvelio.util.stream.NullStreams;
import com.jalvelio.util.stream.SizeLimitedInputStream;
import com.tne.util.TNETimer;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FullStreamConsumer extends BaseStreamConsumer {

    public FullStreamConsumer(RestoreRequest request,
                              TransferStatistics stats,
                              TNETimer watchdog,
                              Logger logger,
                              boolean showProgress
                               ) {
        super(request, stats, watchdog, logger, showProgress);
    }

    @Override
    public void prepareStream(InputStream in, ExtHashEntry entry)
            throws IOException, InterruptedException,
            TransferException {
        super.prepareStream(in, entry);
        compressed = false;

        // Only a restore that is neither hot nor direct keeps the compressed bytes; in every other
        // case compressed stays false.
        if (!hotDecompress && !request.isStreamedDirect()) {
            compressed = true;
            outFile = new File(restoreDir, hashName + ".ztmp");
        }

        setupOutputStream();
    }

    @Override
    public void consumeStream(boolean overwrite)
            throws
            IOException, InterruptedException, TransferException
    {
        long size;
        DataInputStream din = new DataInputStream(in);
        DataOutput dataOutput2 = overwrite ? dataOutput : NullStreams.NULL_DATA_OUTPUT;
        // A push restore knows the payload size from the entry; otherwise the stream begins with
        // the size as an 8-byte long.
        if(isPushRestore()){
            size = entry.getFdata().getCompressedPayloadSize();
        } else {
            size = din.readLong();
        }

        if (logger.isDebugEnabled())
            logger.logDebug("restoring normal file");
        // Decoding is held to size bytes, and drain skips whatever the decoder left unread, so the
        // stream ends exactly at the payload's end. The decoded total is checked against filesize.
        if (hotDecompress) {
            SizeLimitedInputStream sizeLimitedInputStream = new SizeLimitedInputStream(in, size);
            DataPackInputStream dataPackInputStream = new DataPackInputStream(sizeLimitedInputStream);
            progressReceive(dataPackInputStream, dataOutput2, entry.getPos(), filesize);
            sizeLimitedInputStream.drain();
        } else {
            // In the stored case the raw payload is copied from the entry position onward, with
            // size as the expected end.
            progressReceive(dataOutput2, size, entry.getPos(), filesize);
        }
    }
}
