/*
 * Wraps a hash value with its type byte. The bytes are copied in on creation and copied out on
 * every read, so the instance cannot be changed from outside. A missing or empty value collapses
 * to the shared Empty instance of type NONE.
 */
package com.jalvelio.agentframework.index.shared;

import com.jalvelio.util.convert.HexConvert;

import java.util.Arrays;

/**
 * A hash value together with its {@link IndexRowEntryHashType type}.
 */
public final class Hash {
    public static final Hash Empty = new Hash(IndexRowEntryHashType.NONE, new byte[0]);

    private final byte type;
    private final byte[] value;

    private Hash(byte type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public static Hash valueOf(byte type, byte[] value) {
        // A null or zero-length value gives Empty whatever type is requested; for example,
        // valueOf(MD5, new byte[0]) equals Empty.
        if (value == null || value.length == 0) {
            return Empty;
        }
        return new Hash(type, value.clone());
    }

    public static Hash md5(byte[] value) {
        return valueOf(IndexRowEntryHashType.MD5, value);
    }

    public byte getType() {
        return type;
    }

    public byte[] getValue() {
        return value.clone();
    }

    public String getHashAsHexText() {
        return HexConvert.binToHex(value);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Hash)) {
            return false;
        }
        Hash other = (Hash) obj;
        return type == other.type && Arrays.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        // Combines type and content to match equals, which requires both to agree.
        return 31 * type + Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return type + ":" + getHashAsHexText();
    }
}
