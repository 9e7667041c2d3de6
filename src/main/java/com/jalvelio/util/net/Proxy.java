package com.jalvelio.util.net;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * The proxy through which the agent reaches the storage platform (setting CONNECTION_PROXY). Stored as its
 * {@link #toString()}, "http://user:password@host:port", "socks://host:port" or "" for none.
 */
public class Proxy implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Type {
		NONE, HTTP, SOCKS
	}

	private final Type type;
	private final URI uri;
	private final String username;
	private final String password;

	/** No proxy: direct connections. */
	public Proxy() {
		type = Type.NONE;
		uri = null;
		username = null;
		password = null;
	}

	/**
	 * @param username null or empty for a proxy without authentication
	 */
	public Proxy(Type type, String host, int port, String username, String password) throws URISyntaxException {
		this.type = type;
		this.uri = type == Type.NONE ? null : new URI(type.name().toLowerCase(), null, host, port, null, null, null);
		this.username = username;
		this.password = password;
	}

	/**
	 * @return the proxy written by {@link #toString()}
	 */
	public static Proxy valueOf(String value) throws URISyntaxException {
		if (value == null || value.trim().isEmpty()) {
			return new Proxy();
		}
		URI u = new URI(value.trim());
		String user = null;
		String pass = null;
		if (u.getUserInfo() != null) {
			int colon = u.getUserInfo().indexOf(':');
			user = colon < 0 ? u.getUserInfo() : u.getUserInfo().substring(0, colon);
			pass = colon < 0 ? null : u.getUserInfo().substring(colon + 1);
		}
		return new Proxy(Type.valueOf(u.getScheme().toUpperCase()), u.getHost(), u.getPort(), user, pass);
	}

	public Type getType() {
		return type;
	}

	/** @return "http://host:port" or "socks://host:port", null for no proxy */
	public URI getURI() {
		return uri;
	}

	public String getHost() {
		return uri == null ? null : uri.getHost();
	}

	public int getPort() {
		return uri == null ? -1 : uri.getPort();
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean useProxy() {
		return type != Type.NONE;
	}

	public boolean useAuthentication() {
		return useProxy() && username != null && !username.isEmpty();
	}

	@Override
	public String toString() {
		if (!useProxy()) {
			return "";
		}
		try {
			String userInfo = useAuthentication() ? username + (password != null ? ":" + password : "") : null;
			return new URI(uri.getScheme(), userInfo, uri.getHost(), uri.getPort(), null, null, null).toString();
		} catch (URISyntaxException e) {
			return uri.toString();
		}
	}
}
