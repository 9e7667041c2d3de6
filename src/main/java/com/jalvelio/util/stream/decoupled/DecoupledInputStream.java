/*
 * Reads the wrapped stream on a pool thread in blocks of up to 64 KiB, putting a copy of each into
 * a bounded queue that read() takes from. The reader ends by queuing the END marker; a read
 * failure is stored first and thrown to the consumer when END arrives.
 */
package com.jalvelio.util.stream.decoupled;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;

/**
 * Reads the underlying stream ahead on another thread, so that reading and processing overlap.
 */
public class DecoupledInputStream extends InputStream
{
    /**
     * Matched by identity, not length, in fill().
     */
    private static final byte[] END = new byte[0];

    private final InputStream in;
    private final BlockingQueue<byte[]> queue;
    private final Future<?> reader;
    private volatile IOException failure;
    private byte[] current = new byte[0];
    private int pos;
    private boolean ended;

    /** @param settings the settings; null for the defaults */
    public DecoupledInputStream(InputStream in, DecoupledIOSettings settings)
    {
        this.in = in;
        // put() blocks when the queue is full, so read-ahead stays within this many blocks.
        this.queue = new ArrayBlockingQueue<>(settings == null ? BasicDecoupledIOSettings.BUFFER_BLOCKS : settings.getBufferBlocks());
        this.reader = DecoupledThreads.EXECUTOR.submit(this::readAhead);
    }

    private void readAhead()
    {
        try
        {
            try
            {
                byte[] buf = new byte[DecoupledIOSettings.BLOCK_SIZE];
                int n;
                while ((n = in.read(buf)) >= 0)
                {
                    // Empty reads are skipped, so only END is ever a zero-length block.
                    if (n > 0)
                        queue.put(Arrays.copyOf(buf, n));
                }
            }
            catch (IOException e)
            {
                failure = e;
            }
            // Queued after any failure is stored, so fill() sees that failure when it takes END.
            queue.put(END);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private boolean fill() throws IOException
    {
        // current starts empty, so the first read takes a block from the queue.
        while (pos == current.length)
        {
            if (ended)
                return false;
            try
            {
                current = queue.take();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Decoupled read interrupted");
            }
            pos = 0;
            if (current == END)
            {
                ended = true;
                // Thrown only once; later calls see ended and return -1.
                if (failure != null)
                    throw failure;
            }
        }
        return true;
    }

    @Override
    public int read() throws IOException
    {
        return fill() ? current[pos++] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        if (!fill())
            return -1;
        int n = Math.min(len, current.length - pos);
        System.arraycopy(current, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public int available()
    {
        // Counts only the block in hand, not the blocks still queued.
        return current.length - pos;
    }

    @Override
    public void close() throws IOException
    {
        // Interrupts a reader blocked in put(), so it does not wait forever on a full queue.
        reader.cancel(true);
        in.close();
    }
}
