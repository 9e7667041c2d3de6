package com.jalvelio.agentframework.index.indexing;

/**
 * Who included an item in the selection; stored in the selection tables as one character.
 */
public enum InclusionAuthority {
    /** Selected by the user. */
    USER('U'),
    /** Added by profiling. */
    PROFILING('P');

    private final char code;

    InclusionAuthority(char code) {
        this.code = code;
    }

    public char toChar() {
        return code;
    }
}
