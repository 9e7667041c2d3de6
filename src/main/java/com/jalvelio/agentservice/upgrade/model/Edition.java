package com.jalvelio.agentservice.upgrade.model;

/**
 * The different licensed Editions.
 * They can be either the non-server edition (DL), Server (SE) or Server with Backup Operator (BO)
 */
public enum Edition {

    /**
     * SE or BO only when the run context reports a server edition.
     */
    SE,
    DL,
    BO

}
