/*
 * Writes a format magic lazily, exactly once, in front of whatever is written through it.
 */
package com.jalvelio.agentframework.datapackformat;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the magic of a {@link DataPackFormatType} before the first byte (or at flush/close of an empty stream).
 */
public class DataPackMagicPrefixingOutputStream extends FilterOutputStream
{
    private final DataPackFormatType type;
    /**
     * Set before the magic is written, so the flush that FilterOutputStream.close performs does
     * not write it a second time.
     */
    private boolean prefixed;

    public DataPackMagicPrefixingOutputStream(OutputStream out, DataPackFormatType type)
    {
        super(out);
        this.type = type;
    }

    private void prefix() throws IOException
    {
        if (!prefixed)
        {
            prefixed = true;
            out.write(type.getMagicBytes());
        }
    }

    @Override
    public void write(int b) throws IOException
    {
        prefix();
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        prefix();
        // Passes the block through in one call, where the inherited method would write it byte by
        // byte. A zero-length write still emits the magic.
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException
    {
        prefix();
        out.flush();
    }

    @Override
    public void close() throws IOException
    {
        // An empty stream still starts with its magic, so a reader can tell its type.
        prefix();
        super.close();
    }
}
