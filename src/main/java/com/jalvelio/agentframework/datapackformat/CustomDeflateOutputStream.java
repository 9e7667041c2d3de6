package com.jalvelio.agentframework.datapackformat;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Deflate stream of the ZFILE data pack format. A flush emits everything written so far (sync flush), so that a
 * reader can decode the data before the stream is closed; the deflater is released on close.
 */
public class CustomDeflateOutputStream extends DeflaterOutputStream
{
    public CustomDeflateOutputStream(OutputStream out)
    {
        this(out, Deflater.BEST_COMPRESSION);
    }

    public CustomDeflateOutputStream(OutputStream out, int level)
    {
        super(out, new Deflater(level), 64 * 1024, true);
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
            def.end();
        }
    }
}
