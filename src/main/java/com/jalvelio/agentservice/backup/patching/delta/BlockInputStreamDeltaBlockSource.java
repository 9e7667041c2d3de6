/*
 * Splits an input stream into fixed-size blocks, with hasNext reading one block ahead and next
 * handing it out. Each block is full-length except possibly the last, which holds the bytes left
 * before end of stream.
 */
package com.jalvelio.agentservice.backup.patching.delta;

import com.jalvelio.util.exceptions.ArgumentNullException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.NoSuchElementException;

/**
 * Reads blocks from given input stream.
 *
 */
public class BlockInputStreamDeltaBlockSource implements DeltaBlockSource<Block> {
    private final InputStream inputStream;
    private final int blockSize;
    /**
     * Set once read returns -1, so later hasNext calls stop touching the stream.
     */
    private boolean finished;
    /**
     * Holds the block read ahead by hasNext until next takes it; null means nothing is buffered.
     */
    private Block block = null;

    /**
     * Creates a block source that reads blocks from given input stream.
     *
     * @param inputStream The stream to read blocks from.
     * @param blockSize The size of a block in bytes.
     */
    public BlockInputStreamDeltaBlockSource(InputStream inputStream, int blockSize) {
        if (inputStream == null)
            throw new ArgumentNullException("inputStream");

        this.inputStream = inputStream;
        this.blockSize = blockSize;
    }

    @Override
    public boolean hasNext() throws IOException {
        if (block != null) return true;
        if (finished) return false;

        int offset = 0;
        // Each block gets a fresh array because the Block keeps a reference to it rather than
        // copying.
        byte[] bytes = new byte[blockSize];

        // Loops because read may return fewer bytes than requested; with blockSize 32768 and reads
        // of 8192, four reads fill one block.
        while (offset < bytes.length) {
            int readBytes = this.inputStream.read(bytes, offset, bytes.length - offset);
            // Checks for interruption after each read, so a long stream can be aborted between
            // reads.
            if (Thread.interrupted())
                throw new InterruptedIOException("Reading block interrupted.");

            if (readBytes == -1) {
                finished = true;
                break;
            }

            offset += readBytes;
        }

        // A partial tail still becomes a block: 70000 bytes at 32768 yields blocks of 32768, 32768
        // and 4464.
        if (offset > 0) {
            block = new Block(bytes, offset);
            return true;
        }

        assert finished;
        return false;
    }

    @Override
    public Block next() throws IOException {
        if (!hasNext())
            throw new NoSuchElementException("No more bloch hashes available.");

        // Clearing the buffer lets the next hasNext call read a new block.
        Block block = this.block;
        this.block = null;

        return block;
    }
}
