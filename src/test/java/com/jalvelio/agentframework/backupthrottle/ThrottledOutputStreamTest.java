/*
 * Writes data through ThrottledOutputStream into memory, timing the whole run including close. It
 * checks that a 500 limit holds the measured KiB-per-second rate near that value, and that a limit
 * of 0 passes bytes through unchanged and quickly.
 */
package com.jalvelio.agentframework.backupthrottle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

public class ThrottledOutputStreamTest
{
    private static long writeTimed(byte[] data, int limit, ByteArrayOutputStream target) throws IOException
    {
        long start = System.nanoTime();
        // The limit is supplied by a lambda, and the stream is closed inside the timed span.
        try (OutputStream out = new ThrottledOutputStream(target, () -> limit))
        {
            for (int off = 0; off < data.length; off += 8192)
                out.write(data, off, Math.min(8192, data.length - off));
        }
        return System.nanoTime() - start;
    }

    @Test
    public void holdsToTheLimit() throws IOException
    {
        byte[] data = new byte[300 * 1024];
        long nanos = writeTimed(data, 500, new ByteArrayOutputStream());
        double kbPerSecond = data.length / 1024.0 / (nanos / 1e9);
        double ratio = kbPerSecond / 500;
        // 300 KiB at 500 KiB/s takes 0.6 s, so the bounds accept runs from about 0.588 s (ratio
        // 1.02) to about 0.706 s (ratio 0.85).
        assertTrue("rate / limit = " + ratio, ratio > 0.85 && ratio <= 1.02);
    }

    @Test
    public void passesBytesUnchangedWithoutLimit() throws IOException
    {
        byte[] data = new byte[1 << 20];
        new Random(3).nextBytes(data);
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        long nanos = writeTimed(data, 0, target);
        assertArrayEquals(data, target.toByteArray());
        // A whole MiB must pass in under half a second, so a limit of 0 cannot throttle.
        assertTrue(nanos < 500000000L);
    }
}
