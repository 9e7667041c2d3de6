package com.jalvelio.agentservice.backup.patching.delta;

import com.jalvelio.agentframework.index.shared.Hash;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A cache sink that writes blocks to given output stream.
 *
 */
public class BinaryPatchCacheSink implements CacheSink {
    private final DataOutputStream outputStream;

    /**
     * Creates a block cache sink for given output stream.
     *
     * @param outputStream Output stream. It won't be closed.
     */
    public BinaryPatchCacheSink(OutputStream outputStream) {
        if (outputStream == null)
            throw new ArgumentNullException("outputStream");

        // This wrapper is never closed here, so the caller keeps ownership of the stream.
        this.outputStream = new DataOutputStream(outputStream);
    }

	@Override
	public void begin(long expectedSize) throws IOException {
	}

	@Override
	public void add(Block block, Hash unused) throws IOException {
        // Only the first getSize() bytes are written because the backing array can be longer. The
        // hash is ignored, so every block is written in full.
        outputStream.write(block.getData(), 0, block.getSize());
	}

	@Override
	public void end() {
	}
}
