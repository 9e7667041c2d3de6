package com.jalvelio.agentframework.index;

/**
 * File system meta data (attributes, security, link targets) of an index entry; may be absent.
 */
public final class MetaData extends OptionalData {
    private static final MetaData EMPTY = new MetaData(null);

    private MetaData(byte[] data) {
        super(data);
    }

    public static MetaData empty() {
        return EMPTY;
    }

    public static MetaData fromBytes(byte[] data) {
        return data == null ? EMPTY : new MetaData(data);
    }

    /** Parses the hex text stored in the index database; null or empty text gives an absent value. */
    public static MetaData parseHex(String hex) {
        return fromBytes(hexToBytes(hex));
    }
}
