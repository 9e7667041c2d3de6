/*
 * Holds written bytes in a fixed buffer and passes them to the wrapped stream when the buffer
 * fills, on flush and on close. After start(), a daemon thread wakes every half idle period and
 * sends and flushes the buffered bytes once a full idle period has passed since the last send.
 * Writers and the thread share buffer, count and lastSent under this object's lock; a send failure
 * on the thread is kept and raised to the writer on its next write or flush.
 */
package com.jalvelio.util.stream;

import org.apache.log4j.Logger;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers what is written and, once started, sends the buffered bytes when nothing was sent for a while, so that
 * the receiver keeps getting data while the writer is slow (e.g. compressing a big file). It adds no bytes.
 */
public class KeepAliveOutputStream extends OutputStream
{
    private static final Logger log = Logger.getLogger(KeepAliveOutputStream.class);
    /**
     * With the thread checking every 5 seconds, buffered bytes wait between 10 and about 15
     * seconds after the last send before the thread pushes them.
     */
    private static final long IDLE_MILLIS = 10000;

    private final OutputStream out;
    private final ProgressSource progress;
    private final byte[] buffer;
    private int count;
    private long lastSent = System.currentTimeMillis();
    private Thread thread;
    private IOException failure;

    public KeepAliveOutputStream(OutputStream out, ProgressSource progress, int bufferSize)
    {
        this.out = out;
        this.progress = progress;
        this.buffer = new byte[bufferSize];
    }

    public synchronized void start()
    {
        if (thread != null)
            return;
        thread = new Thread(this::run, "keep-alive");
        thread.setDaemon(true);
        thread.start();
    }

    private void run()
    {
        try
        {
            while (!Thread.currentThread().isInterrupted())
            {
                Thread.sleep(IDLE_MILLIS / 2);
                synchronized (this)
                {
                    // Holding the lock during the send keeps writers from changing the buffer
                    // midway; they wait until it is done.
                    if (count > 0 && System.currentTimeMillis() - lastSent >= IDLE_MILLIS)
                    {
                        if (log.isDebugEnabled())
                            log.debug("Sending idle data at progress " + progress.getPosition() + "/" + progress.getTotal());
                        send();
                        out.flush();
                    }
                }
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        catch (IOException e)
        {
            synchronized (this)
            {
                failure = e;
            }
        }
    }

    private void send() throws IOException
    {
        if (count > 0)
            out.write(buffer, 0, count);
        count = 0;
        // Reset on every send, including an empty one from flush, so idle time counts from the
        // last send.
        lastSent = System.currentTimeMillis();
    }

    private void check() throws IOException
    {
        if (failure != null)
            throw new IOException("Sending failed", failure);
    }

    @Override
    public synchronized void write(int b) throws IOException
    {
        check();
        if (count == buffer.length)
            send();
        buffer[count++] = (byte) b;
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        check();
        if (len >= buffer.length)
        {
            send();
            out.write(b, off, len);
            return;
        }
        // Buffered bytes always go first to keep the order; e.g. with an 8-byte buffer holding 3
        // bytes, a 6-byte write (9 > 8) sends the 3 and then fills the empty buffer with the 6.
        if (count + len > buffer.length)
            send();
        System.arraycopy(b, off, buffer, count, len);
        count += len;
    }

    @Override
    public synchronized void flush() throws IOException
    {
        check();
        send();
        out.flush();
    }

    @Override
    public void close() throws IOException
    {
        Thread t;
        synchronized (this)
        {
            t = thread;
            thread = null;
        }
        // The thread is interrupted outside the lock; a send it has under way finishes before the
        // lock below is taken.
        if (t != null)
            t.interrupt();
        synchronized (this)
        {
            try
            {
                send();
                out.flush();
            }
            finally
            {
                // The wrapped stream is closed even when the last send fails.
                out.close();
            }
        }
    }
}
