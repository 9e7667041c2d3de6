package com.jalvelio.agentframework.datapackformat;

/**
 * The kinds of data pack streams. Every data pack starts with the big endian int magic of its type.
 */
public enum DataPackFormatType
{
    /** The data follows unchanged. */
    NOT_COMPRESSED(0x44504E43),
    /** One deflate stream (see {@link CustomDeflateOutputStream}). */
    ZFILE(0x44505A46),
    /** A sequence of chunks (see the chunking package). */
    CHUNKED(0x44504348);

    private final int magic;

    DataPackFormatType(int magic)
    {
        this.magic = magic;
    }

    public int getMagic()
    {
        return magic;
    }

    public byte[] getMagicBytes()
    {
        return new byte[] {(byte) (magic >>> 24), (byte) (magic >>> 16), (byte) (magic >>> 8), (byte) magic};
    }

    /** @return the type having this magic, or null if none has */
    public static DataPackFormatType valueOf(int magic)
    {
        for (DataPackFormatType type : values())
        {
            if (type.magic == magic)
                return type;
        }
        return null;
    }
}
