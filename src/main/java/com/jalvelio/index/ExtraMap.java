package com.jalvelio.index;

/**
 * Operating system specific extra attributes of a scanned entry. The scanners record none yet, so the only
 * value is {@link #empty()}.
 */
public final class ExtraMap {
    private static final ExtraMap EMPTY = new ExtraMap();

    private ExtraMap() {
    }

    /** A map without attributes. */
    public static ExtraMap empty() {
        return EMPTY;
    }

    @Override
    public String toString() {
        return "{}";
    }
}
