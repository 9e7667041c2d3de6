package com.jalvelio.agentframework.index.shared;

/**
 * A backup set row of the index.
 */
public interface IdxItVarBackupset {

    /**
     * The backup set's GUID as text, identifying the row.
     */
    String getGuid();

    /** Hash of the backup set's selection at its last backup. */
    String getSelectionHash();
}
