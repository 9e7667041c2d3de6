/*
 * Holds the message for a backup interrupt and handles the interrupt.
 */
package com.jalvelio.agentservice.backup;

public interface BackupInterruptHandler {
	String getInterruptMessage();
	void setInterruptMessage(String interruptMessage);
	void handleInterrupt();
}
