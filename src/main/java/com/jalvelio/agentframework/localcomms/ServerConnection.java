package com.jalvelio.agentframework.localcomms;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.ServiceComms;
import com.jalvelio.agentservice.ServiceImpl;
import com.jalvelio.agentservice.icli.IcliExtentions;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * The service port (setting service.port on the address service.address): serves each connection with a
 * {@link ServiceComms} (ICLI text console, HTTP ICLI and the MONITOR protocol) on a thread of its own.
 */
public class ServerConnection implements Runnable {
	private static final Logger log = Logger.getLogger(ServerConnection.class);

	private ServiceImpl service;
	private ServerSocket serverSocket;
	private int connections;

	public void setService(ServiceImpl service) {
		this.service = service;
	}

	/** Opens the port and starts accepting connections. */
	public synchronized void init() throws IOException {
		UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
		int port = UserSetting.SERVICE_PORT.getInt(settings);
		InetAddress address = InetAddress.getByName(settings.getString("service.address", "127.0.0.1"));
		serverSocket = new ServerSocket(port, 50, address);
		Thread t = new Thread(this, "ServiceConnection-" + port);
		t.setDaemon(true);
		t.start();
		log.info("Service port open on " + address.getHostAddress() + ":" + port);
	}

	/** Stops accepting connections; open sessions end by themselves. */
	public synchronized void close() throws IOException {
		if (serverSocket != null) {
			serverSocket.close();
			serverSocket = null;
		}
	}

	@Override
	public void run() {
		ServerSocket ss = serverSocket;
		while (!ss.isClosed()) {
			try {
				Socket socket = ss.accept();
				Thread t = new Thread(new ServiceComms(service, socket, getIcliExtentions()),
						"ServiceComms-" + (++connections));
				t.setDaemon(true);
				t.start();
			} catch (SocketException e) {
				if (!ss.isClosed()) {
					log.error("Service port failed", e);
					return;
				}
			} catch (IOException e) {
				log.error("Could not serve a service connection", e);
			}
		}
	}

	private static IcliExtentions getIcliExtentions() {
		IcliExtentions ext = Manager.getInstance().get(IcliExtentions.class);
		return ext != null ? ext : new IcliExtentions();
	}
}
