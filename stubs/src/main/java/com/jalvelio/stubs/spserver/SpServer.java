/*
 * STAND-IN for the storage platform (account and storage servers), which cannot be had here: this program plays both
 * on loopback, over TLS with a test CA, as the agent's own client code speaks to them.
 */
package com.jalvelio.stubs.spserver;

import com.jalvelio.agentframework.rez.AppFile;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The storage platform stand-in: an account server and a storage server on two loopback ports, keeping accounts,
 * backups and their payloads in memory while it runs.
 * <pre>
 * java -cp 'lib/*' com.jalvelio.stubs.spserver.SpServer --group NAME:CREATEKEY [--group ...] [--limit MIB]
 *      [--hard-limit MIB] [--port PORT] [--install DIR] [--update JAR] [--advert URL] [--profile FILE]
 * </pre>
 * --install writes the trust store and CRL of this run's test CA into the agent's install directory and sets
 * SSL_SERVER in its defaults.properties; SSL_SERVER is printed in any case. --update offers the file as the client
 * update (none without it), --advert gives the advert URL at login, --profile the group's profile (read at each
 * login, see AccountServer.profiledSettings).
 */
public final class SpServer implements AutoCloseable {

	private static final Logger log = Logger.getLogger(SpServer.class);

	private final TestCa ca;
	private final SSLServerSocket accountSocket;
	private final SSLServerSocket storageSocket;
	private final AccountServer accountServer;
	private final StorageServer storageServer;

	/** Starts both servers; accountPort 0 takes any free port. */
	public SpServer(Map<String, String> groups, int limit, float hardLimit, int accountPort)
			throws GeneralSecurityException, IOException {
		ca = new TestCa();
		SSLServerSocketFactory factory = ca.serverContext().getServerSocketFactory();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		accountSocket = (SSLServerSocket) factory.createServerSocket(accountPort, 50, loopback);
		storageSocket = (SSLServerSocket) factory.createServerSocket(0, 50, loopback);
		Store store = new Store(groups, limit, hardLimit);
		accountServer = new AccountServer(store, ca, storageSocket.getLocalPort());
		storageServer = new StorageServer(store);
		listen(accountSocket, true);
		listen(storageSocket, false);
	}

	/** The agent's SSL_SERVER setting for this account server. */
	public String getServer() {
		return "127.0.0.1:" + accountSocket.getLocalPort();
	}

	/** Offers the file as the client update; null for none. */
	public void setUpdate(File update) {
		accountServer.update = update;
	}

	/** Gives the advert URL at login; null for none. */
	public void setAdvert(String url) {
		accountServer.advert = url;
	}

	/** Sends the profile of this file at each login; null or no file for none. */
	public void setProfile(File profile) {
		accountServer.profile = profile;
	}

	/** Writes the trust store, the CRL and SSL_SERVER into the agent's install directory. */
	public void install(File installDir) throws GeneralSecurityException, IOException {
		ca.writeAgentFiles(new File(installDir, AppFile.TRUST_STORE.getFilename()),
				new File(installDir, AppFile.CRL_FILE.getFilename()));
		File defaults = new File(installDir, AppFile.DEFAULTS_FILE.getFilename());
		List<String> lines = new ArrayList<>();
		if (defaults.exists())
			lines.addAll(Files.readAllLines(defaults.toPath(), StandardCharsets.ISO_8859_1));
		lines.removeIf(line -> line.matches("\\s*SSL_SERVER\\s*[=:].*"));
		lines.add("SSL_SERVER=" + getServer());
		Files.write(defaults.toPath(), lines, StandardCharsets.ISO_8859_1);
	}

	private void listen(SSLServerSocket server, boolean account) {
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					Thread connection = new Thread(() -> serve(socket, account), "sp-connection");
					connection.setDaemon(true);
					connection.start();
				} catch (IOException e) {
					if (!server.isClosed())
						log.warn("Accept failed", e);
				}
			}
		}, account ? "sp-account-server" : "sp-storage-server");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Socket socket, boolean account) {
		try (Socket s = socket) {
			if (account)
				accountServer.serve(new Wire(s));
			else
				storageServer.serve(new Wire(s));
		} catch (IOException | RuntimeException e) {
			log.info("Connection ended: " + e);
			log.debug("Connection ended", e);
		}
	}

	@Override
	public void close() throws IOException {
		accountSocket.close();
		storageSocket.close();
	}

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);
		Map<String, String> groups = new HashMap<>();
		int limit = 10240, port = 0;
		Float hardLimit = null;
		File install = null, update = null, profile = null;
		String advert = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			String value = args[i + 1];
			switch (args[i]) {
			case "--group":
				groups.put(value.substring(0, value.indexOf(':')), value.substring(value.indexOf(':') + 1));
				break;
			case "--limit":
				limit = Integer.parseInt(value);
				break;
			case "--hard-limit":
				hardLimit = Float.parseFloat(value);
				break;
			case "--port":
				port = Integer.parseInt(value);
				break;
			case "--install":
				install = new File(value);
				break;
			case "--update":
				update = new File(value);
				break;
			case "--advert":
				advert = value;
				break;
			case "--profile":
				profile = new File(value);
				break;
			default:
				throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		if (args.length % 2 != 0 || groups.isEmpty())
			throw new IllegalArgumentException("Usage: SpServer --group NAME:CREATEKEY [--group ...] [--limit MIB] "
					+ "[--hard-limit MIB] [--port PORT] [--install DIR] [--update JAR] [--advert URL] [--profile FILE]");
		SpServer server = new SpServer(groups, limit, hardLimit != null ? hardLimit : limit, port);
		server.setUpdate(update);
		server.setAdvert(advert);
		server.setProfile(profile);
		if (install != null)
			server.install(install);
		System.out.println("SSL_SERVER=" + server.getServer());
		System.out.println("storage server on 127.0.0.1:" + server.storageSocket.getLocalPort());
		Thread.currentThread().join();
	}
}
