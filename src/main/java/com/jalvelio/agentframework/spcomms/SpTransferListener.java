package com.jalvelio.agentframework.spcomms;

/**
 * Told the transfer statistics line while data moves to or from the storage platform.
 */
public interface SpTransferListener {
	void transferProgress(String statistics);
}
