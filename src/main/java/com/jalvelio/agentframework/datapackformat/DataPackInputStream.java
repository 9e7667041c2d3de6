package com.jalvelio.agentframework.datapackformat;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads any data pack (see {@link DataPackFormatType}) and gives its original data.
 */
public class DataPackInputStream extends FilterInputStream
{
    public DataPackInputStream(InputStream in) throws IOException
    {
        super(new DataPackInputStreamDecoratorProvider().decorate(in));
    }

}
