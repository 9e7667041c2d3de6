/* STAND-IN for the storage platform (account and storage servers), which cannot be had here: see SpServer. */
package com.jalvelio.stubs.spserver;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * The account (name) server: login, account creation, password and key change, disabling, the CRL and updates, as
 * the agent's SpConnectionContext, AccountOperations, SslSpConnection and UpdateOperations ask for them.
 */
final class AccountServer {

	private static final Logger log = Logger.getLogger(AccountServer.class);

	private final Store store;
	private final TestCa ca;
	private final int storagePort;
	/** The update file offered to every agent that asks, the advert URL and the profile file of the login; null for none. */
	volatile File update;
	volatile String advert;
	volatile File profile;

	AccountServer(Store store, TestCa ca, int storagePort) {
		this.store = store;
		this.ca = ca;
		this.storagePort = storagePort;
	}

	void serve(Wire wire) throws IOException {
		if (!wire.readRequest())
			return;
		log.info("Account server: " + wire.name + " of " + wire.group + "\\" + wire.user);
		switch (wire.requestId) {
		case 0: // Login
			login(wire);
			break;
		case 5: // UserCommand
			userCommand(wire);
			break;
		case 6: // Get CRL
			getCrl(wire);
			break;
		case 7: // GroupCommand: create the account
			int code = store.create(wire.group, wire.properties.getProperty("groupkey", ""), wire.user, wire.password,
					wire.key);
			wire.reply(code);
			if (code == 0)
				sendAccountDetails(wire, store.find(wire.group, wire.user));
			break;
		case 8: // Disable me
			Store.Account account = authenticate(wire);
			if (account != null) {
				account.disabled = true;
				wire.reply(0);
			}
			break;
		case 10: // Update: the agent's feature description follows; the update file's size and bytes, then size 0
			wire.readText(StandardCharsets.UTF_8);
			if (update == null) {
				wire.reply(1); // no update
				break;
			}
			byte[] bytes = Files.readAllBytes(update.toPath());
			wire.out.writeByte(0);
			wire.out.writeLong(bytes.length);
			wire.out.write(bytes);
			wire.out.writeLong(0);
			wire.out.flush();
			break;
		default:
			throw new IOException("Unknown account server request " + wire.requestId + " " + wire.name);
		}
	}

	/** @return the account if the user and password are right, else null after sending the refusal */
	private Store.Account authenticate(Wire wire) throws IOException {
		Store.Account account = store.find(wire.group, wire.user);
		int code = account == null ? 4 : !account.password.equals(wire.password) ? 5 : account.disabled ? 14 : 0;
		if (code != 0) {
			wire.reply(code);
			return null;
		}
		return account;
	}

	private void login(Wire wire) throws IOException {
		Store.Account account = authenticate(wire);
		if (account == null)
			return;
		wire.reply(0);
		sendAccountDetails(wire, account);
		while (true) {
			int command = wire.in.read();
			switch (command) {
			case -1:
				return;
			case 4: // finished
				wire.reply(0);
				return;
			case 6: // the selection is over the limit: its size
				log.info("Selection of " + wire.user + " over the limit: " + wire.in.readLong() + " bytes");
				break;
			case 7: // the daily message: none kept
				wire.writeText("");
				wire.out.flush();
				break;
			case 8: // the advert URL
				wire.writeStr(advert != null ? advert : "");
				wire.out.flush();
				break;
			case 11: // group change acknowledged
				break;
			default:
				throw new IOException("Unknown login command " + command);
			}
		}
	}

	/** The login reply: the storage server of this process, an evaluation account, and the configured limits. */
	private void sendAccountDetails(Wire wire, Store.Account account) throws IOException {
		wire.writeText("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<NameServerResponse xmlns=\"http://www.jalvelio.com/BackupProfessional/StoragePlatform\"><AccountDetails>"
				+ "<FileServerIP>127.0.0.1</FileServerIP><FileServerPort>" + storagePort + "</FileServerPort>"
				+ "<Username>" + account.guid + "</Username><UserStatus>0</UserStatus>"
				+ "<Limit>" + store.limit + "</Limit><HardLimit>" + store.hardLimit + "</HardLimit>"
				+ "<DisplayAdvert>" + (advert != null) + "</DisplayAdvert></AccountDetails>" + profiledSettings()
				+ "</NameServerResponse>");
		wire.out.flush();
	}

	/**
	 * The group's profile, read from the profile file at each login: a "[file]" line opens the PropertySet of that
	 * settings file, each "key=value" line below it is one of its properties. No file, no profile.
	 */
	private String profiledSettings() throws IOException {
		File file = profile;
		if (file == null || !file.exists())
			return "";
		StringBuilder xml = new StringBuilder("<ProfiledSettings>");
		boolean open = false;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.startsWith("[") && line.endsWith("]")) {
				xml.append(open ? "</PropertySet>" : "").append("<PropertySet File=\"")
						.append(StringEscapeUtils.escapeXml(line.substring(1, line.length() - 1))).append("\">");
				open = true;
			} else if (open && line.indexOf('=') > 0) {
				int eq = line.indexOf('=');
				xml.append("<Property Name=\"").append(StringEscapeUtils.escapeXml(line.substring(0, eq).trim()))
						.append("\">").append(StringEscapeUtils.escapeXml(line.substring(eq + 1).trim())).append("</Property>");
			}
		}
		return xml.append(open ? "</PropertySet>" : "").append("</ProfiledSettings>").toString();
	}

	/** Password (1) and key (2) changes after a login with the password; 0 ends. */
	private void userCommand(Wire wire) throws IOException {
		Store.Account account = authenticate(wire);
		if (account == null)
			return;
		wire.reply(0);
		while (true) {
			int command = wire.in.read();
			switch (command) {
			case -1:
				return;
			case 0:
				wire.reply(0);
				return;
			case 1:
				account.password = wire.readStr(StandardCharsets.UTF_8);
				wire.reply(0);
				break;
			case 2:
				wire.readStr(Wire.PLATFORM);
				String oldKey = wire.readStr(StandardCharsets.UTF_8);
				String newKey = wire.readStr(Wire.PLATFORM);
				boolean right = account.key.equals(oldKey);
				if (right)
					account.key = newKey;
				wire.reply(right ? 0 : 13);
				break;
			case 30: // key change acknowledged
				break;
			default:
				throw new IOException("Unknown user command " + command);
			}
		}
	}

	/** The CRL's date (UTC); the CRL itself (PEM) if the agent's copy is older. */
	private void getCrl(Wire wire) throws IOException {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		wire.writeStr(format.format(ca.getCrlDate()));
		wire.out.flush();
		try {
			if (wire.in.readUnsignedByte() == 0) {
				wire.writeText(ca.getCrlPem());
				wire.out.flush();
			}
		} catch (EOFException e) {
			log.debug("The agent closed after the CRL date", e);
		}
	}
}
