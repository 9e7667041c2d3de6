/*
 * Copies in to out while a DecoupledInputStream reads ahead on another thread, calling progress
 * with the running byte count after each chunk and returning the total.
 */
package com.jalvelio.util.stream.decoupled;

import com.jalvelio.util.invoke.constructs.Operation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies a stream while another thread reads ahead, reporting the bytes written so far. */
public class DecoupledStreamCopier
{
    public long copyStream(InputStream in, OutputStream out, Operation<Long> progress) throws IOException, InterruptedException
    {
        // Only the read-ahead stream is closed here; out stays open for the caller.
        try (InputStream din = new DecoupledInputStream(in, null))
        {
            byte[] buf = new byte[DecoupledIOSettings.BLOCK_SIZE];
            long total = 0;
            int n;
            while ((n = din.read(buf)) >= 0)
            {
                // Thread.interrupted clears the interrupt flag while checking it, after each read.
                if (Thread.interrupted())
                    throw new InterruptedException("Copy interrupted.");
                out.write(buf, 0, n);
                total += n;
                progress.perform(total);
            }
            return total;
        }
    }
}
