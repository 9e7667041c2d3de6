package com.jalvelio.agentframework.localcomms;

import com.jalvelio.agentframework.backupsets.BackupSetId;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Client of the service's binary MONITOR protocol (see {@link ServiceCommands}) on the service port.
 */
public class ClientComms implements ServiceCommands {
	private static final Logger log = Logger.getLogger(ClientComms.class);
	private static final int TIMEOUT_MS = 60000;

	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;

	/**
	 * Connects and enters monitor mode.
	 */
	public ClientComms(String host, int port) throws IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
		socket.setSoTimeout(TIMEOUT_MS);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		out.write((MONITOR + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
		// skip the greeting and the prompt of the text interface
		int c;
		while ((c = in.read()) != MONITOR_ACK) {
			if (c < 0) {
				socket.close();
				throw new EOFException("Service closed the connection");
			}
		}
	}

	/**
	 * Starts a backup of the backup set.
	 * 
	 * @return true if the service started it
	 */
	public synchronized boolean backupNow(BackupSetId backupSet) throws IOException {
		out.write(BACKUP_BACKUP_SET_BY_GUID_WITH_FEEDBACK);
		out.write(backupSet.getGUID().toString().getBytes(StandardCharsets.UTF_8));
		out.write(0);
		out.flush();
		return in.read() == 1;
	}

	public void cancelProcess() throws IOException {
		send(CANCEL_TASK);
	}

	public void pauseUpdate() throws IOException {
		send(PAUSE_AUTO_UPDATE);
	}

	public void stopRPCServer() throws IOException {
		send(STOP_RPC_SERVER);
	}

	/** @return "OK" or the reason the remote management server did not start */
	public String startRPCServer() throws IOException {
		return queryString(START_RPC_SERVER);
	}

	/** Makes the service exit; the connection ends with it. */
	public void stopService() throws IOException {
		send(STOP_SERVICE);
		disconnect();
	}

	/** @return the description of the current main task */
	public String getCurrentProcess() throws IOException {
		return queryString(GET_MESSAGE);
	}

	/** @return the description of the current sub task */
	public String getCurrentMessage() throws IOException {
		return queryString(GET_CURRENT_MESSAGE);
	}

	public int getCurrentMax() throws IOException {
		return queryInt(GET_CURRENT_PROGRESS_MAX);
	}

	public int getCurrentVal() throws IOException {
		return queryInt(GET_CURRENT_PROGRESS_VAL);
	}

	public int getProgressMax() throws IOException {
		return queryInt(GET_PROGRESS_MAX);
	}

	public int getProgressVal() throws IOException {
		return queryInt(GET_PROGRESS_VAL);
	}

	public int getTaskId() throws IOException {
		return queryInt(GET_TASK_ID);
	}

	public int getTransactionState() throws IOException {
		return queryInt(GET_TRANSACTION_STATE);
	}

	public int getProgressMessageCount() throws IOException {
		return queryInt(GET_PROGRESS_MESSAGE_COUNT);
	}

	public synchronized String getProgressMessage(int index) throws IOException {
		out.write(GET_PROGRESS_MESSAGE);
		out.writeInt(index);
		out.flush();
		return readLine();
	}

	/** Ends the session and closes the connection; errors are only logged. */
	public synchronized void disconnect() {
		try {
			if (!socket.isClosed()) {
				out.write(CLOSE);
				out.flush();
			}
		} catch (IOException e) {
			log.debug("Service connection already closed: " + e.getMessage());
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				log.debug("Could not close service connection", e);
			}
		}
	}

	private synchronized void send(int command) throws IOException {
		out.write(command);
		out.flush();
	}

	private synchronized int queryInt(int command) throws IOException {
		send(command);
		return in.readInt();
	}

	private synchronized String queryString(int command) throws IOException {
		send(command);
		return readLine();
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				throw new EOFException("Service closed the connection");
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}
}
