/*
 * Connection choice of the optimisation step, saved as the disk-usage flag.
 */
package com.jalvelio.agentconsole.wizard.backup.model;

public enum ConnectionType {
    LAN, INTERNET;
}
