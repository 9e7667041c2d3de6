package com.jalvelio.agentframework.os.dialup;

/** Told how dialling a connection goes. */
public interface DialupConnectionListener {

	void connectionStatus(String message);
}
