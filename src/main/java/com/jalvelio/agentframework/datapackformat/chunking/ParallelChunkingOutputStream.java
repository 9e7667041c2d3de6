/*
 * Submits each chunk's encoding to the executor and writes the encoded results to the underlying
 * stream strictly in submission order, since only the head of the queue is ever written. The queue
 * is bounded by MAX_PENDING, sync drains it, and a failure or an interrupt cancels the remaining
 * tasks.
 */
package com.jalvelio.agentframework.datapackformat.chunking;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * A {@link ChunkingOutputStream} that encodes the chunks on an executor and writes them in their order.
 */
public class ParallelChunkingOutputStream extends ChunkingOutputStream
{
    /**
     * With 4 processors this allows 10 queued chunks before writeChunk waits on the oldest.
     */
    private static final int MAX_PENDING = 2 * Runtime.getRuntime().availableProcessors() + 2;

    private final ExecutorService executor;
    private final Deque<Future<byte[]>> pending = new ArrayDeque<>();

    public ParallelChunkingOutputStream(OutputStream out, ExecutorService executor, ChunkCompressTransform compress,
                                        boolean parentDataAllowed)
    {
        super(out, compress, parentDataAllowed);
        this.executor = executor;
    }

    @Override
    protected void writeChunk(byte[] data, int len) throws IOException
    {
        // The task runs later, so it gets its own copy rather than the caller's array.
        final byte[] copy = Arrays.copyOf(data, len);
        final ChunkCompressTransform compress = getCompressTransform();
        pending.add(executor.submit(() -> compress.encode(copy, 0, copy.length)));
        // Writes heads that are already finished without waiting, and blocks on the head only when
        // the queue is over its bound.
        while (pending.size() > MAX_PENDING || (!pending.isEmpty() && pending.peek().isDone()))
            writeFirst();
    }

    @Override
    protected void sync() throws IOException
    {
        while (!pending.isEmpty())
            writeFirst();
    }

    private void writeFirst() throws IOException
    {
        Future<byte[]> first = pending.poll();
        try
        {
            getOut().write(first.get());
        }
        catch (InterruptedException e)
        {
            cancelAll();
            // Restores the interrupt flag that was cleared when get threw.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Chunk compression interrupted");
        }
        catch (ExecutionException e)
        {
            cancelAll();
            throw new IOException("Chunk compression failed", e.getCause());
        }
    }

    private void cancelAll()
    {
        for (Future<byte[]> f : pending)
            f.cancel(true);
        pending.clear();
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            super.close();
        }
        finally
        {
            // Runs even when closing fails, so no queued task is left behind.
            cancelAll();
        }
    }
}
