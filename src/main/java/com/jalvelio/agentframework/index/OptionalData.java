package com.jalvelio.agentframework.index;

import com.jalvelio.util.convert.HexConvert;

import java.util.Arrays;

/**
 * Base of the optional binary attributes of an index entry ({@link MetaData}, {@link ExtraData}).
 */
abstract class OptionalData {
    private final byte[] data;

    OptionalData(byte[] data) {
        this.data = data;
    }

    static byte[] hexToBytes(String hex) {
        return hex == null || hex.isEmpty() ? null : HexConvert.hexToBin(hex);
    }

    public boolean isPresent() {
        return data != null;
    }

    /** The bytes, or null when absent. */
    public byte[] getData() {
        return data;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && Arrays.equals(data, ((OptionalData) obj).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return data == null ? "absent" : HexConvert.binToHex(data);
    }
}
