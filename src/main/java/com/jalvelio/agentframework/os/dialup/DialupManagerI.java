package com.jalvelio.agentframework.os.dialup;

import java.util.Properties;

/** Dials and hangs up the dial-up connection the account settings name. */
public interface DialupManagerI {

	/** Takes the connection settings: "Dialup" (the phone book entry), "user", "pass". */
	void setDialupProperties(Properties properties);

	/** Dials the connection, or takes over the entry's connection if it is already up. */
	void connect(DialupConnectionListener listener) throws DialupException;

	/**
	 * True whether this manager dialled the connection or took it over from the phone book entry.
	 */
	boolean isConnected();

	/** @return whether connected through a connection this manager dialled itself */
	boolean isConnectedAndNotGrabbed();

	/** Hangs up a connection this manager dialled; one it took over stays up. */
	void disconnect();

	/** Hangs up the connection, whoever dialled it. */
	void disconnectNow();
}
