/*
 * Buffers written bytes into 64 KB blocks and passes full blocks through a bounded queue to
 * writeBehind, which runs on a pool thread and writes them to the wrapped stream. A flush or close
 * queues a marker and waits on acks until the writer thread has flushed. It then rethrows any
 * IOException the writer recorded. After a failure the writer keeps draining the queue without
 * writing, so producers never stay blocked on a full queue.
 */
package com.jalvelio.util.stream.decoupled;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;

/**
 * Writes to the underlying stream on another thread, so that producing and writing overlap. A flush or close
 * waits until everything is written, and reports a failure of the writing thread.
 */
public class DecoupledOutputStream extends OutputStream
{
    /**
     * Markers are empty arrays compared by identity; data blocks are never empty because
     * sendBuffer sends only when count > 0, so they cannot be mistaken for markers.
     */
    private static final byte[] FLUSH = new byte[0];
    private static final byte[] CLOSE = new byte[0];

    private final OutputStream out;
    private final BlockingQueue<byte[]> queue;
    /**
     * Capacity 1 holds the single acknowledgement that flush or close waits for.
     */
    private final BlockingQueue<Object> acks = new ArrayBlockingQueue<>(1);
    private final Future<?> writer;
    private final byte[] buffer = new byte[DecoupledIOSettings.BLOCK_SIZE];
    private int count;
    private volatile IOException failure;
    private boolean closed;

    public DecoupledOutputStream(OutputStream out, DecoupledIOSettings settings)
    {
        this.out = out;
        this.queue = new ArrayBlockingQueue<>(settings.getBufferBlocks());
        this.writer = DecoupledThreads.EXECUTOR.submit(this::writeBehind);
    }

    private void writeBehind()
    {
        try
        {
            while (true)
            {
                byte[] block = queue.take();
                try
                {
                    // Once a write has failed, later blocks are taken but skipped, and markers are
                    // still acknowledged below, so a waiting flush or close wakes up.
                    if (failure == null)
                    {
                        if (block == FLUSH || block == CLOSE)
                            out.flush();
                        else
                            out.write(block);
                    }
                }
                catch (IOException e)
                {
                    failure = e;
                }
                if (block == FLUSH || block == CLOSE)
                    acks.put(block);
                if (block == CLOSE)
                    return;
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private void put(byte[] block) throws IOException
    {
        // The first check fails fast before queueing. The second check, after the acknowledgement,
        // reports a failure of the data that this flush or close just waited for.
        if (failure != null)
            throw failure;
        try
        {
            queue.put(block);
            if (block == FLUSH || block == CLOSE)
                acks.take();
        }
        catch (InterruptedException e)
        {
            // An interrupted producer stops the writer thread as well, and the interrupt flag is
            // restored for the caller.
            writer.cancel(true);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Decoupled write interrupted");
        }
        if (failure != null)
            throw failure;
    }

    private void sendBuffer() throws IOException
    {
        if (count > 0)
        {
            // The block is copied because buffer is reused at once, while the writer thread may
            // still hold the queued block.
            put(Arrays.copyOf(buffer, count));
            count = 0;
        }
    }

    @Override
    public void write(int b) throws IOException
    {
        if (count == buffer.length)
            sendBuffer();
        buffer[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        while (len > 0)
        {
            if (count == buffer.length)
                sendBuffer();
            // With count 60000 and len 10000, n is 5536 (65536 − 60000); the loop then sends the
            // full buffer and copies the remaining 4464 bytes.
            int n = Math.min(len, buffer.length - count);
            System.arraycopy(b, off, buffer, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    @Override
    public void flush() throws IOException
    {
        sendBuffer();
        put(FLUSH);
    }

    @Override
    public void close() throws IOException
    {
        // A second close returns at once, so the marker is not queued again.
        if (closed)
            return;
        closed = true;
        try
        {
            sendBuffer();
            put(CLOSE);
        }
        finally
        {
            // In finally, so the writer thread stops and the wrapped stream is closed even when
            // sending or flushing threw.
            writer.cancel(true);
            out.close();
        }
    }
}
