package com.jalvelio.agentframework.index.shared;

/**
 * States of the index model during a backup: 0 prepared, 1 selection indexing, 2 payload creation,
 * 3 transfer, 4 new index in place.
 */
public enum State {
    UNKNOWN, OPEN, STATE0, STATE1, STATE2, STATE3, STATE4, CLOSED
}
