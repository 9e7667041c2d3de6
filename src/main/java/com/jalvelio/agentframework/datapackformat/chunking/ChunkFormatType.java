package com.jalvelio.agentframework.datapackformat.chunking;

/**
 * The kinds of chunks in a chunked data pack. Each chunk starts with the big endian int magic of its type.
 */
public enum ChunkFormatType
{
    /** Data stored as is. */
    UNCOMPRESSED(0x43485530),
    /** Data compressed with LZ4. */
    LZ4(0x43484C34),
    /** Data compressed with deflate. */
    ZFILE(0x43485A46),
    /** A reference to a range (long offset) of the parent (base) data instead of data. */
    PARENT_DATA(0x43485044),
    /** Any magic not known here. */
    UNKNOWN(-1);

    private final int magic;

    ChunkFormatType(int magic)
    {
        this.magic = magic;
    }

    public int getMagic()
    {
        return magic;
    }

    public static ChunkFormatType valueOf(int magic)
    {
        for (ChunkFormatType type : values())
        {
            if (type.magic == magic)
                return type;
        }
        return UNKNOWN;
    }
}
