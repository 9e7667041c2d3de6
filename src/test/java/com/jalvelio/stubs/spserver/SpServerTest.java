package com.jalvelio.stubs.spserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.datapackformat.CustomDeflateOutputStream;
import com.jalvelio.agentframework.datapackformat.DataPackFormatType;
import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.datapackformat.DataPackMagicPrefixingOutputStream;
import com.jalvelio.agentframework.datapackformat.chunking.ChunkCompressTransform;
import com.jalvelio.agentframework.datapackformat.chunking.ChunkingOutputStream;
import com.jalvelio.agentframework.index.IndexFile;
import com.jalvelio.agentframework.index.IndexRowEntry;
import com.jalvelio.agentservice.brc.HashFile;
import com.jalvelio.agentservice.brc.HashFileEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Collections;
import java.util.Date;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the stand-in as the agent's SslSpConnection does, with the trust store it writes into an install directory.
 * The agent's connection classes are not in the build yet, so the requests are framed here, with the agent's own
 * index, data pack and hash file classes.
 */
public class SpServerTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static SpServer server;
	private static SSLSocketFactory sockets;
	private static int accountPort;
	private static int storagePort;
	private static int users;

	/** Each test has an account of its own. */
	private final String user = "user" + ++users;

	@BeforeClass
	public static void start() throws Exception {
		server = new SpServer(Collections.singletonMap("group", "groupkey"), 1, 1, 0);
		server.install(folder.getRoot());
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(trustStore());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		sockets = context.getSocketFactory();
		String defaults = new String(Files.readAllBytes(new File(folder.getRoot(), "defaults.properties").toPath()));
		accountPort = Integer.parseInt(find("SSL_SERVER=127.0.0.1:(\\d+)", defaults));
	}

	/** The trust store written for the agent, read as its SslSpConnection reads it. */
	private static KeyStore trustStore() throws Exception {
		KeyStore trust = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(new File(folder.getRoot(), "truststore.jks"))) {
			trust.load(in, "TRUSTSTORE_PASSWORD".toCharArray());
		}
		return trust;
	}

	@AfterClass
	public static void stop() throws IOException {
		server.close();
	}

	@Test
	public void accountIsCreatedAndLoggedInAndWrongPasswordsAreRefused() throws IOException {
		assertEquals("no such group", 9, create("nogroup", "groupkey"));
		assertEquals("wrong group key", 10, create("group", "wrong"));
		assertEquals(0, create("group", "groupkey"));
		assertEquals("user exists", 1, create("group", "groupkey"));
		try (Conversation login = new Conversation(accountPort, 0, "Login", "secret", "key")) {
			assertEquals(0, login.in.read());
			String reply = login.readText();
			assertEquals("an evaluation account", "0", find("<UserStatus>(\\d+)<", reply));
			assertEquals("the configured limit", "1", find("<Limit>(\\d+)<", reply));
			login.out.write(4);
			login.out.flush();
			assertEquals(0, login.in.read());
		}
		try (Conversation login = new Conversation(accountPort, 0, "Login", "wrong", "key")) {
			assertEquals("wrong password", 5, login.in.read());
		}
		try (Conversation session = new Conversation(storagePort, 1, "Restore request", "secret", "wrong")) {
			assertEquals("wrong encryption key", 13, session.in.read());
		}
	}

	@Test
	public void crlIsServedSignedByTheTrustedCa() throws Exception {
		try (Conversation crl = new Conversation(accountPort, 6, "Get CRL", "", "")) {
			byte[] date = new byte[crl.in.read()];
			crl.in.readFully(date);
			crl.out.write(0);
			crl.out.flush();
			X509CRL list = (X509CRL) CertificateFactory.getInstance("X.509")
					.generateCRL(new ByteArrayInputStream(crl.readText().getBytes()));
			KeyStore trust = trustStore();
			list.verify(trust.getCertificate(trust.aliases().nextElement()).getPublicKey());
			assertTrue(list.getNextUpdate().after(new Date()));
		}
	}

	@Test
	public void backupIsServedByDateAndRestoredEqualPatchesApplied() throws IOException {
		create("group", "groupkey");
		byte[] first = "Hello world".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream full = new ByteArrayOutputStream();
		try (OutputStream out = new CustomDeflateOutputStream(
				new DataPackMagicPrefixingOutputStream(full, DataPackFormatType.ZFILE))) {
			out.write(first);
		}
		IndexRowEntry entry = entry((byte) 0, hash(1), full.size());
		byte[] index = index(entry);
		assertEquals(0, backup(index, full.toByteArray()));

		ByteArrayOutputStream patch = new ByteArrayOutputStream();
		try (ChunkingOutputStream out = new ChunkingOutputStream(
				new DataPackMagicPrefixingOutputStream(patch, DataPackFormatType.CHUNKED), new ChunkCompressTransform(), true)) {
			out.writeParentDataChunk(0, 6);
			out.write("there".getBytes(StandardCharsets.UTF_8));
		}
		IndexRowEntry changed = entry((byte) 1, hash(2), patch.size());
		changed.setOldHash(hash(1));
		assertEquals(0, backup(index(changed), patch.toByteArray()));

		long date;
		try (Conversation dates = new Conversation(storagePort, 1, "Restore request", "secret", "key")) {
			assertEquals(0, dates.in.read());
			dates.out.write(2);
			dates.out.flush();
			assertEquals(0, dates.in.read());
			assertEquals(2, dates.in.readInt());
			date = dates.in.readLong();
			dates.in.readLong();
		}
		try (Conversation directory = new Conversation(storagePort, 1, "Restore request", "secret", "key")) {
			assertEquals(0, directory.in.read());
			directory.out.write(3);
			directory.out.writeLong(date);
			directory.out.flush();
			assertEquals(0, directory.in.read());
			byte[] served = new byte[(int) directory.in.readLong()];
			directory.in.readFully(served);
			assertArrayEquals("the first backup's index as uploaded", index, served);
		}
		assertArrayEquals(first, restore(hash(1)));
		assertArrayEquals("Hello there".getBytes(StandardCharsets.UTF_8), restore(hash(2)));
	}

	@Test
	public void backupOverTheLimitIsRefused() throws IOException {
		create("group", "groupkey");
		byte[] payload = new byte[2 * 1024 * 1024 + 4];
		new Random(1).nextBytes(payload);
		System.arraycopy(DataPackFormatType.NOT_COMPRESSED.getMagicBytes(), 0, payload, 0, 4);
		assertEquals("over the limit", 24, backup(index(entry((byte) 0, hash(1), payload.length)), payload));
		try (Conversation dates = new Conversation(storagePort, 1, "Restore request", "secret", "key")) {
			assertEquals(0, dates.in.read());
			dates.out.write(2);
			dates.out.flush();
			assertEquals("no backup kept", 17, dates.in.read());
		}
	}

	private int create(String group, String groupKey) throws IOException {
		try (Conversation create = new Conversation(accountPort, 7, "GroupCommand", "secret", "key", group, groupKey)) {
			int code = create.in.read();
			if (code == 0)
				storagePort = Integer.parseInt(find("<FileServerPort>(\\d+)<", create.readText()));
			return code;
		}
	}

	/** The classic transfer of one backup whose only payload is the given one; @return the status */
	private int backup(byte[] index, byte[] payload) throws IOException {
		try (Conversation backup = new Conversation(storagePort, 0, "Backup request", "secret", "key")) {
			assertEquals(0, backup.in.read());
			backup.out.write(1);
			backup.out.flush();
			backup.in.readLong();
			backup.in.readLong();
			backup.out.write(new byte[] {1, 0, 0}); // unregistered, index follows, no patched index
			backup.out.writeLong(index.length);
			backup.out.write(index);
			backup.out.flush();
			assertEquals(0, backup.in.read());
			backup.in.readLong();
			backup.in.readLong();
			HashFile txList = new HashFile();
			DataInputStream list = new DataInputStream(new DataPackInputStream(backup.in));
			txList.readHeader(list);
			int count = 0;
			for (HashFileEntry e = txList.readEntry(list); e != null; e = txList.readEntry(list)) {
				assertEquals(payload.length, e.getSize());
				backup.out.writeInt(count++);
				backup.out.write(payload);
			}
			assertEquals("one payload asked for", 1, count);
			backup.out.write(0);
			backup.out.flush();
			int status = backup.in.read();
			backup.in.readLong();
			backup.in.readLong();
			if (status == 0) {
				backup.out.write(30);
				backup.out.flush();
				assertEquals(0, backup.in.read());
			}
			return status;
		}
	}

	private byte[] restore(byte[] dataHash) throws IOException {
		try (Conversation restore = new Conversation(storagePort, 1, "Restore request", "secret", "key")) {
			assertEquals(0, restore.in.read());
			restore.out.write(4);
			HashFile request = new HashFile();
			request.addEntry(new HashFileEntry(new byte[16], dataHash, 0, 0, 0, true));
			OutputStream pack = new CustomDeflateOutputStream(
					new DataPackMagicPrefixingOutputStream(restore.out, DataPackFormatType.ZFILE));
			request.save(pack, false);
			pack.flush();
			assertEquals(0, restore.in.read());
			restore.in.readLong();
			restore.in.readInt();
			restore.in.readUnsignedShort();
			assertEquals('f', restore.in.read());
			byte[] data = new byte[(int) restore.in.readLong()];
			restore.in.readFully(data);
			return IOUtils.toByteArray(new DataPackInputStream(new ByteArrayInputStream(data)));
		}
	}

	private static IndexRowEntry entry(byte type, byte[] hash, long payloadSize) {
		IndexRowEntry entry = new IndexRowEntry(type);
		entry.setName("/home/anna/hello.txt");
		entry.setNameHashType((byte) 1);
		entry.setNameHash(new byte[16]);
		entry.setHashType((byte) 2);
		entry.setHash(hash);
		entry.setOldHashType((byte) 2);
		entry.setCompressedPayloadSize(payloadSize);
		return entry;
	}

	private static byte[] hash(int n) {
		byte[] hash = new byte[32];
		hash[0] = (byte) n;
		return hash;
	}

	/** The index file of one entry, in a data pack, as the agent uploads it. */
	private static byte[] index(IndexRowEntry entry) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(
				new DataPackMagicPrefixingOutputStream(bytes, DataPackFormatType.NOT_COMPRESSED))) {
			BackupSetId set = new BackupSetId(UUID.randomUUID(), 1, "Default");
			IndexFile.writeHeader(out, set, new BackupSetId[] {set});
			IndexFile.writeEntryToStream(entry, out);
			IndexFile.writeTerminator(out);
		}
		return bytes.toByteArray();
	}

	private static String find(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " in " + text, matcher.find());
		return matcher.group(1);
	}

	/** A TLS connection that has sent its request as the agent frames it (the test's user, of the given group). */
	private final class Conversation implements AutoCloseable {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;

		Conversation(int port, int id, String name, String password, String key) throws IOException {
			this(port, id, name, password, key, "group", null);
		}

		Conversation(int port, int id, String name, String password, String key, String group, String groupKey)
				throws IOException {
			socket = sockets.createSocket("127.0.0.1", port);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n<request requestID=\"" + id
					+ "\" name=\"" + name + "\">\n<user name=\"" + user + "\" key=\"" + key + "\" password=\"" + password
					+ "\" groupname=\"" + group + "\"/>\n"
					+ (groupKey == null ? "" : "<property name=\"groupkey\" value=\"" + groupKey + "\"/>\n")
					+ "</request>\n<app version=\"7.0.0\"/>";
			out.write('>');
			for (int i = 0; i < 2; i++) {
				out.writeInt(xml.getBytes(StandardCharsets.UTF_8).length);
				out.write(xml.getBytes(StandardCharsets.UTF_8));
			}
			out.flush();
		}

		String readText() throws IOException {
			byte[] text = new byte[in.readInt()];
			in.readFully(text);
			return new String(text, StandardCharsets.UTF_8);
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
