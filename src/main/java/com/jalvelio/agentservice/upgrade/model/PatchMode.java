package com.jalvelio.agentservice.upgrade.model;

/**
 * Patch Modes controls how and when Delta Blocking is used or not.
 */
public enum PatchMode {

    /**
     * BINARY means delta blocking is off; BOTH adds size or extension limits.
     */
    DELTA,
    BINARY,
    BOTH

}
