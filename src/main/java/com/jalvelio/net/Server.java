package com.jalvelio.net;

/**
 * A server given as "host:port" (or "host", for the default port).
 */
public class Server {
	/** Port used when the specification names none. */
	public static final int DEFAULT_PORT = 443;

	private final String name;
	private final int port;

	/**
	 * @throws IllegalArgumentException when the specification is empty or its port is not a number
	 */
	public Server(String spec) {
		if (spec == null || spec.trim().isEmpty()) {
			throw new IllegalArgumentException("No server given");
		}
		String s = spec.trim();
		int colon = s.lastIndexOf(':');
		if (colon > 0 && s.indexOf(':') == colon) {
			name = s.substring(0, colon);
			port = Integer.parseInt(s.substring(colon + 1).trim());
		} else {
			name = s;
			port = DEFAULT_PORT;
		}
	}

	public String getName() {
		return name;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return name + ":" + port;
	}
}
