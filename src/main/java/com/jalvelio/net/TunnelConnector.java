package com.jalvelio.net;

import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.util.net.Proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Opens a socket to a server: directly, through a SOCKS proxy, or through an HTTP proxy's CONNECT tunnel.
 */
public final class TunnelConnector {
	private static final int CONNECT_TIMEOUT_MS = 30000;
	/** The socket each thread opened last, which a cancel from another thread closes ({@link #close(Thread)}). */
	private static final Map<Thread, Socket> lastSockets = Collections.synchronizedMap(new WeakHashMap<Thread, Socket>());

	private final String host;
	private final int port;
	private final Proxy proxy;
	private Logger logger;

	private TunnelConnector(String host, int port, Proxy proxy) {
		this.host = host;
		this.port = port;
		this.proxy = proxy;
	}

	/**
	 * @param proxy null or a NONE proxy for a direct connection
	 */
	public static TunnelConnector getInstance(String host, int port, Proxy proxy) throws IOException {
		if (host == null || host.isEmpty()) {
			throw new IOException("Invalid host");
		}
		return new TunnelConnector(host, port, proxy);
	}

	/** Closes the socket the thread opened last: its blocking connect, TLS handshake or read ends at once. */
	public static void close(Thread thread) throws IOException {
		Socket s = lastSockets.remove(thread);
		if (s != null) {
			s.close();
		}
	}

	private static Socket opened(Socket s) {
		lastSockets.put(Thread.currentThread(), s);
		return s;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * @return the connected socket
	 * @throws IOException when the server or the proxy cannot be reached, or the proxy refuses the tunnel
	 */
	public Socket connect() throws IOException {
		if (proxy == null || !proxy.useProxy()) {
			log("Connecting directly to " + host + ":" + port);
			Socket s = opened(new Socket());
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			return s;
		}
		InetSocketAddress proxyAddress = new InetSocketAddress(proxy.getHost(), proxy.getPort());
		log("Connecting to " + host + ":" + port + " through " + proxy.getType() + " proxy " + proxyAddress);
		if (proxy.getType() == Proxy.Type.SOCKS) {
			Socket s = opened(new Socket(new java.net.Proxy(java.net.Proxy.Type.SOCKS, proxyAddress)));
			s.connect(InetSocketAddress.createUnresolved(host, port), CONNECT_TIMEOUT_MS);
			return s;
		}
		Socket s = opened(new Socket());
		try {
			s.connect(proxyAddress, CONNECT_TIMEOUT_MS);
			openHttpTunnel(s);
			return s;
		} catch (IOException e) {
			s.close();
			throw e;
		}
	}

	private void openHttpTunnel(Socket s) throws IOException {
		StringBuilder req = new StringBuilder();
		req.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.1\r\n");
		req.append("Host: ").append(host).append(':').append(port).append("\r\n");
		if (proxy.useAuthentication()) {
			String credentials = proxy.getUsername() + ":" + (proxy.getPassword() == null ? "" : proxy.getPassword());
			req.append("Proxy-Authorization: Basic ")
					.append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
					.append("\r\n");
		}
		req.append("\r\n");
		OutputStream out = s.getOutputStream();
		out.write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.flush();

		InputStream in = s.getInputStream();
		String status = readLine(in);
		String line;
		do {
			line = readLine(in);
		} while (!line.isEmpty());
		String[] parts = status.split(" ");
		if (parts.length < 2 || !parts[1].equals("200")) {
			throw new IOException("Proxy refused the tunnel to " + host + ":" + port + ": " + status);
		}
		log("Proxy tunnel open: " + status);
	}

	/** Reads one header line without reading past it (the tunnel's data follows). */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				throw new IOException("Proxy closed the connection");
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private void log(String msg) {
		if (logger != null) {
			logger.logInfo(msg);
		}
	}
}
