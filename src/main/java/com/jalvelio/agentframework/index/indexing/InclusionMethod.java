package com.jalvelio.agentframework.index.indexing;

/**
 * How an item was included in the selection; stored in the selection tables as one character.
 */
public enum InclusionMethod {
    /** Named in the selection. */
    SPECIFIC_INCLUDE('S'),
    /** Matched by a filter. */
    FILTER_MATCH('F');

    private final char code;

    InclusionMethod(char code) {
        this.code = code;
    }

    public char toChar() {
        return code;
    }
}
