package com.jalvelio.agentframework.backupthrottle;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Holds the bytes written to the speed limit of the provider (checked at every write), by waiting before it
 * passes them on. Without a limit the bytes pass at once. Time not used is kept as credit for at most a second.
 */
public class ThrottledOutputStream extends FilterOutputStream
{
    private static final long MAX_CREDIT_NANOS = 1000000000L;

    private final SpeedLimitProvider provider;
    private int limit;
    private long start;
    private long sent;

    public ThrottledOutputStream(OutputStream out, SpeedLimitProvider provider)
    {
        super(out);
        this.provider = provider;
    }

    @Override
    public void write(int b) throws IOException
    {
        pace(1);
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        while (len > 0)
        {
            int rate = currentRate();
            int n = rate == 0 ? len : Math.min(len, Math.max(1, rate / 10));
            pace(n);
            out.write(b, off, n);
            off += n;
            len -= n;
        }
    }

    /** @return the limit in bytes a second, 0 for none; a new limit starts a new measure */
    private int currentRate()
    {
        int newLimit = provider.getSpeedLimit();
        if (newLimit != limit)
        {
            limit = newLimit;
            start = System.nanoTime();
            sent = 0;
        }
        return limit <= 0 ? 0 : limit * 1024;
    }

    /** Waits until n more bytes keep to the limit. */
    private void pace(int n) throws InterruptedIOException
    {
        int rate = currentRate();
        if (rate == 0)
            return;
        long now = System.nanoTime();
        long due = start + sent * 1000000000L / rate;
        if (now - due > MAX_CREDIT_NANOS)
        {
            start = now - MAX_CREDIT_NANOS;
            sent = 0;
        }
        sent += n;
        long wait = start + sent * 1000000000L / rate - now;
        if (wait > 0)
        {
            try
            {
                Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Throttled write interrupted");
            }
        }
    }
}
