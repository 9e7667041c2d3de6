package com.jalvelio.agentservice.restore;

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

import org.apache.log4j.Logger;

/**
 * For streams that have been transferred uncompressed.
 */
public class UncompressedStreamConsumer extends BaseStreamConsumer {

	/**
	 * Log4J Logger
	 */
	private static Logger log4j = Logger.getLogger(UncompressedStreamConsumer.class);

	/**
	 * Creates a UncompressedStreamConsumer that consumes an uncompressed stream from the
	 * SP, containing multiple file streams
	 *
	 * @param request
	 * @param stats
	 * @param watch
	 * @param logger
	 * @param showProgress
	 */
	public UncompressedStreamConsumer(final RestoreRequest request, final TransferStatistics stats,
			final TNETimer watch, final com.jalvelio.agentframework.logging.Logger logger,
			final boolean showProgress) {
		super(request, stats, watch, logger, showProgress);
	}

	/**
	 * Ensure we are really prepared to enter consumeStream() by setting up
	 * the output
	 */
	@Override
	public void prepareStream(final InputStream in, final ExtHashEntry entry)
			throws IOException, InterruptedException, TransferException {
		// The raw input is wrapped in a ChunkedInputStream before the base setup, so the base
		// class gets the chunked view.
		super.prepareStream(new ChunkedInputStream(in), entry);
		// A file in restoreDir named after the hash is chosen only when neither hot decompression
		// nor direct streaming is in use. Otherwise outFile is not assigned here.
		if (!hotDecompress && !request.isStreamedDirect()) {
			outFile = new File(restoreDir, hashName);
		}
		// Runs after outFile has been chosen.
		setupOutputStream();
	}

	/**
	 * Consume data
	 */
	@Override
	public void consumeStream(final boolean overwrite) throws IOException,
			InterruptedException, TransferException {
		if (log4j.isDebugEnabled()) {
			log4j.debug("restoring patched file, uncompressed");
		}
		filesize = entry.getFdata().getAssetSize();
		// Without overwrite the stream is still consumed, but into a discarding output, so nothing
		// is written.
		final DataOutput dataOutput2 = overwrite ? dataOutput : NullStreams.NULL_DATA_OUTPUT;
		progressReceive(in, dataOutput2, entry.getPos(), filesize);
	}
}
