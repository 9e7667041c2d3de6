/*
 * Optimisation-step choice, saved as compression level 1 or 2.
 */
package com.jalvelio.agentconsole.wizard.backup.model;

public enum MinimisationStrategy {
    TimeAndDiskUsage, TransferSize;
}
