/*
 * Shared sinks that discard all output; NULL_DATA_OUTPUT layers DataOutput's typed writes over the
 * same discarding stream.
 */
package com.jalvelio.util.stream;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.output.NullOutputStream;

/** Outputs that drop everything written. */
public final class NullStreams
{
    public static final OutputStream NULL_OUTPUT_STREAM = NullOutputStream.NULL_OUTPUT_STREAM;
    public static final DataOutput NULL_DATA_OUTPUT = new DataOutputStream(NULL_OUTPUT_STREAM);

    private NullStreams()
    {
    }
}
