package com.jalvelio.util.net;

/**
 * A host and port, worked out when asked (e.g. from settings).
 */
public abstract class SocketAddress {

	public abstract String getHost();

	public abstract int getPort();

	@Override
	public String toString() {
		return getHost() + ":" + getPort();
	}
}
