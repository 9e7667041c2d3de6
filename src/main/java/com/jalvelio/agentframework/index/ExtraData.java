package com.jalvelio.agentframework.index;

/**
 * Operating system specific extra data of an index entry; may be absent.
 */
public final class ExtraData extends OptionalData {
    private static final ExtraData EMPTY = new ExtraData(null);

    private ExtraData(byte[] data) {
        super(data);
    }

    public static ExtraData empty() {
        return EMPTY;
    }

    public static ExtraData fromBytes(byte[] data) {
        return data == null ? EMPTY : new ExtraData(data);
    }

    /** Parses the hex text stored in the index database; null or empty text gives an absent value. */
    public static ExtraData parseHex(String hex) {
        return fromBytes(hexToBytes(hex));
    }
}
