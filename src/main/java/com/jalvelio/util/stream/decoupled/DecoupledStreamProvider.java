package com.jalvelio.util.stream.decoupled;

import java.io.InputStream;
import java.io.OutputStream;

/** Decouples the streams that the settings ask for; gives the others back as they are. */
public class DecoupledStreamProvider
{
    private final DecoupledIOSettings settings;
    private final DecoupledIOCheck check;

    public DecoupledStreamProvider(DecoupledIOSettings settings)
    {
        this.settings = settings;
        this.check = new DecoupledIOCheckImpl(settings);
    }

    /** @param size the expected size of the stream, below 0 if unknown */
    public InputStream getStream(long size, InputStream in)
    {
        return check.evaluate(size) ? new DecoupledInputStream(in, settings) : in;
    }

    /** @param size the expected size of the stream, below 0 if unknown */
    public OutputStream getStream(long size, OutputStream out)
    {
        return check.evaluate(size) ? new DecoupledOutputStream(out, settings) : out;
    }
}
