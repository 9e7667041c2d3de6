/*
 * Consumes an entry sent as a patch inside a chunked stream with DataPack encoding. The chunked
 * wrapper is installed before the base setup, so in refers to it throughout. A stored (neither hot
 * nor direct) restore writes to a file named by the name hash alone, and the compression flag is
 * never set.
 */
package com.jalvelio.agentservice.restore;

import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.spcomms.TransferException;
import com.jalvelio.agentservice.spcomms.TransferStatistics;
import com.jalvelio.agentservice.spcomms.restore.RestoreRequest;
import com.jalvelio.util.stream.ChunkedInputStream;
import com.jalvelio.util.stream.NullStreams;
import com.tne.util.TNETimer;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PatchStreamConsumer extends BaseStreamConsumer {

    public PatchStreamConsumer(RestoreRequest request,
                               TransferStatistics stats,
                               TNETimer watchdog,
                               Logger logger,
                               boolean showProgress) {
        super(request, stats, watchdog, logger, showProgress);
    }

    @Override
    public void prepareStream(InputStream in, ExtHashEntry entry)
            throws IOException, InterruptedException, TransferException {
        super.prepareStream(new ChunkedInputStream(in), entry);

        if (!hotDecompress && !request.isStreamedDirect()) {
            outFile = new File(restoreDir, hashName);
        }

        setupOutputStream();
    }

    @Override
    public void consumeStream(boolean overwrite) throws IOException, InterruptedException,
            TransferException {
        DataPackInputStream fin;
        if (logger.isDebugEnabled())
            logger.logDebug("restoring patched file, compressed");
        fin = new DataPackInputStream(in);
        // With overwrite false the patch is still decoded and read in full, but nothing is
        // written.
        DataOutput dataOutput2 = overwrite ? dataOutput : NullStreams.NULL_DATA_OUTPUT;

        // Decoded bytes are checked against the entry's asset size, counted from the entry's
        // position.
        progressReceive(fin, dataOutput2, entry.getPos(), entry.getFdata().getAssetSize());
        // drain whatever is left of the chunked stream
        while (in.read() != -1) ;
    }
}
