package com.jalvelio.agentframework.spcomms;

import java.util.EventListener;

/**
 * Receives status events of a storage platform connection.
 */
public interface LbpEventListener extends EventListener {
	void statusEvent(LbpEvent event);
}
