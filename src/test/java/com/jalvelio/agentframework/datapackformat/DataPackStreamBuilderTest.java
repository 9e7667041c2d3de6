/*
 * Builds data-pack streams from fixed settings and checks which format the builder picks: the
 * first four bytes are that format's magic number. Every pack must also decode through
 * DataPackInputStream to the exact bytes written. The level selects NOT_COMPRESSED, CHUNKED or
 * ZFILE, and encrypted, small or excluded files fall back to NOT_COMPRESSED.
 */
package com.jalvelio.agentframework.datapackformat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvelio.agentframework.datapackformat.chunking.ChunkingOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class DataPackStreamBuilderTest
{
    private static DataPackStreamBuilder builder(final int level)
    {
        // Uses 4 compression threads, a parallel threshold of 1024, a minimum compress size of 16,
        // and excludes names ending in ".zip".
        DataPackSettings settings = new DataPackSettings()
        {
            public int getCompressionLevel() { return level; }
            public int getCompressionThreadCount() { return 4; }
            public long getParallelSizeThreshold() { return 1024; }
            public long getMinCompressSize() { return 16; }
            public boolean isExcludedFromCompression(String name) { return name.endsWith(".zip"); }
        };
        return new DataPackStreamBuilderFactory(new DataPackStreamProvider(settings)).createBuilder()
                .setName("file.txt").setEstimatedSize(1 << 20);
    }

    private static byte[] payload()
    {
        StringBuilder sb = new StringBuilder();
        Random random = new Random(1);
        // Short lines drawn from 100 numbers repeat heavily and give at least 700 KiB that
        // compresses well; seed 1 makes the text repeatable.
        while (sb.length() < 700 * 1024)
            sb.append("entry ").append(random.nextInt(100)).append(" of the payload\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static int magic(byte[] pack)
    {
        // ByteBuffer reads big-endian, so the magic number is the first four bytes in that order.
        return ByteBuffer.wrap(pack).getInt();
    }

    private static byte[] readBack(byte[] pack) throws IOException
    {
        return IOUtils.toByteArray(new DataPackInputStream(new ByteArrayInputStream(pack)));
    }

    @Test
    public void payloadReadsBackEqualAndCompressedAtEveryLevel() throws IOException
    {
        byte[] data = payload();
        DataPackFormatType[] expected = {DataPackFormatType.NOT_COMPRESSED, DataPackFormatType.CHUNKED, DataPackFormatType.ZFILE};
        for (int level = 0; level < 3; level++)
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            try (OutputStream out = builder(level).getStream(bout))
            {
                out.write(data);
            }
            byte[] pack = bout.toByteArray();
            assertEquals(expected[level].getMagic(), magic(pack));
            if (level > 0)
                assertTrue("level " + level + ": " + pack.length, pack.length < data.length / 2);
            assertArrayEquals(data, readBack(pack));
        }
    }

    @Test
    public void chunkedPayloadFlushedMidwayReadsBackEqual() throws IOException
    {
        byte[] data = payload();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // The two-argument getStream returns a ChunkingOutputStream directly, so its flush can be
        // exercised between the two writes.
        try (ChunkingOutputStream out = builder(1).getStream(bout, false))
        {
            out.write(data, 0, 1000);
            out.flush();
            out.write(data, 1000, data.length - 1000);
        }
        assertEquals(DataPackFormatType.CHUNKED.getMagic(), magic(bout.toByteArray()));
        assertArrayEquals(data, readBack(bout.toByteArray()));
    }

    @Test
    public void flushedDataDecodesBeforeClose() throws IOException
    {
        for (int level = 1; level < 3; level++)
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // The stream is never closed, so only what flush pushed out is decoded: the 15 bytes
            // of "hello data pack".
            OutputStream out = builder(level).getStream(bout);
            out.write("hello data pack".getBytes("UTF-8"));
            out.flush();
            byte[] head = new byte[15];
            IOUtils.readFully(new DataPackInputStream(new ByteArrayInputStream(bout.toByteArray())), head);
            assertEquals("hello data pack", new String(head, "UTF-8"));
        }
    }

    @Test
    public void encryptedSmallOrFilteredFilesAreNotCompressed() throws IOException
    {
        // One builder is encrypted, one has an estimated size of 10 (below the minimum of 16), and
        // one is named a.zip; each must fall back to NOT_COMPRESSED.
        DataPackStreamBuilder[] builders = {builder(2).setEncrypted(true), builder(2).setEstimatedSize(10),
                builder(2).setName("a.zip")};
        for (DataPackStreamBuilder b : builders)
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            try (OutputStream out = b.getStream(bout))
            {
                out.write(new byte[100]);
            }
            assertEquals(DataPackFormatType.NOT_COMPRESSED.getMagic(), magic(bout.toByteArray()));
            assertArrayEquals(new byte[100], readBack(bout.toByteArray()));
        }
    }
}
