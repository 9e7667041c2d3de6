package com.jalvelio.agentframework.indexing;

import com.jalvelio.sqlite.Database;

/**
 * Encoding of paths stored in the index database.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /** Encodes a path for a quoted SQL literal. */
    public static String encodeString(String path) {
        return Database.encodeString(path);
    }

    public static String decodeString(String path) {
        return Database.decodeString(path);
    }
}
