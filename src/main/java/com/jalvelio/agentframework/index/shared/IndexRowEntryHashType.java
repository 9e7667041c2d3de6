package com.jalvelio.agentframework.index.shared;

/**
 * Hash types of index row entries: 0 none, 1 MD5, 2 SHA-256.
 */
public final class IndexRowEntryHashType {
    public static final byte NONE = 0;
    public static final byte MD5 = 1;

    /** Message digest algorithm of each hash type, indexed by type (null for none). */
    public static final String[] HASH_ALGORITHMS = { null, "MD5", "SHA-256" };

    private IndexRowEntryHashType() {
    }
}
