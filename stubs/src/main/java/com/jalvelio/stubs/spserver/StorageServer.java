/* STAND-IN for the storage platform (account and storage servers), which cannot be had here: see SpServer. */
package com.jalvelio.stubs.spserver;

import com.jalvelio.agentframework.datapackformat.DataPackFormatType;
import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.datapackformat.DataPackMagicPrefixingOutputStream;
import com.jalvelio.agentframework.index.IndexFile;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.backup.patching.bin.BinaryPatchApplier;
import com.jalvelio.stubs.spserver.Store.Account;
import com.jalvelio.stubs.spserver.Store.Backup;
import com.jalvelio.stubs.spserver.Store.Content;
import com.jalvelio.util.file.nativefs.SymLink;
import com.jalvelio.util.stream.ProgressImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * The storage (file) server: backups (the classic transfer, pre-send and streaming), date lists, indexes, file data
 * and searches, as the agent's BackupOperations, SsPresendConnector, SsStreamingBackupConnection, RestoreOperations
 * and SearchOperations speak them. Hash lists are the agent's HashFile format; data packs are written uncompressed.
 */
final class StorageServer {

	private static final Logger log = Logger.getLogger(StorageServer.class);
	private static final int HASH_FILE_MAGIC = 0x2FB0B9FC;
	private static final long MIB = 1024 * 1024;
	private static final Pattern QUOTED = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

	private final Store store;

	StorageServer(Store store) {
		this.store = store;
	}

	void serve(Wire wire) throws IOException {
		if (!wire.readRequest())
			return;
		Account account = store.find(wire.group, wire.user);
		int code = account == null || !account.password.equals(wire.password) ? 5 : account.disabled ? 14
				: !account.key.equals(wire.key) ? 13 : wire.requestId == 12 ? 34 : 0; // 34: no non-secure server
		log.info("Storage server: " + wire.name + " (" + wire.properties.getProperty("request", "") + ") of "
				+ wire.group + "\\" + wire.user + ": " + code);
		wire.reply(code);
		if (code != 0)
			return;
		switch (wire.requestId) {
		case 0:
			backup(wire, account);
			break;
		case 1:
			if ("find".equals(wire.properties.getProperty("request")))
				search(wire, account);
			else
				restore(wire, account);
			break;
		case 2: // account verification: the agent sends 2 and closes
			wire.in.read();
			break;
		case 10:
			pushRestore(wire, account);
			break;
		case 11:
			speedTest(wire);
			break;
		default:
			throw new IOException("Unsupported storage request " + wire.requestId + " " + wire.name);
		}
	}

	private void backup(Wire wire, Account account) throws IOException {
		int command = wire.in.read();
		switch (command) {
		case 1:
			transfer(wire, account);
			break;
		case 3:
			presend(wire, account);
			break;
		case 4:
			streaming(wire, account);
			break;
		default:
			throw new IOException("Unknown backup command " + command);
		}
	}

	/** The classic transfer: the index, the list of payloads wanted, the payloads, the result. */
	private void transfer(Wire wire, Account account) throws IOException {
		DataInputStream in = wire.in;
		DataOutputStream out = wire.out;
		out.writeLong(account.storedBytes());
		out.writeLong(0); // briefcase
		out.flush();
		if (in.read() == 2) // over the limit: the agent stops
			return;
		in.read();
		byte[] index = null;
		if (in.read() == 1) { // a patch of the previous index: refused (the full index follows) unless it applies
			byte[] patch = new byte[(int) in.readLong()];
			long size = in.readLong();
			byte[] md5 = new byte[16];
			in.readFully(md5);
			in.readFully(patch);
			index = patchedIndex(account, patch, size, md5);
			wire.reply(index == null ? 1 : 0);
		}
		boolean full = index == null;
		if (full) {
			index = new byte[(int) in.readLong()];
			in.readFully(index);
		}
		Backup backup = new Backup(index);
		if (full)
			wire.reply(0);

		List<IndexRowEntryI> wanted = new ArrayList<>();
		Set<String> hashes = new HashSet<>();
		long files = 0, bytes = 0;
		synchronized (account) {
			Set<String> unchanged = new HashSet<>(); // files as the last backup has them: the agent does not send them
			Backup last = account.last();
			for (IndexRowEntryI entry : last == null ? List.<IndexRowEntryI>of() : last.entries)
				if (Store.hasPayload(entry))
					unchanged.add(Store.hex(entry.getNameHash()) + Store.hex(entry.getDataHash()));
			for (IndexRowEntryI entry : backup.entries) {
				if (!Store.hasPayload(entry))
					continue;
				String hash = Store.hex(entry.getDataHash());
				if (account.contents.containsKey(hash)) {
					if (unchanged.add(Store.hex(entry.getNameHash()) + hash)) { // a new file whose content is kept already
						files++;
						bytes += entry.getCompressedPayloadSize();
					}
				} else if (hashes.add(hash)) {
					wanted.add(entry);
				}
			}
		}
		out.writeLong(files); // deduplication savings
		out.writeLong(bytes);
		writeHashList(out, wanted);

		List<IndexRowEntryI> missing = new ArrayList<>();
		Map<String, Content> received = new HashMap<>();
		for (int i = 0; i < wanted.size(); i++) {
			IndexRowEntryI entry = wanted.get(i);
			int number = in.readInt();
			if (number == ~i) { // the agent has no such payload
				missing.add(entry);
				continue;
			}
			if (number != i)
				throw new IOException("Payload " + number + " sent where " + i + " was due");
			byte[] data = new byte[(int) entry.getCompressedPayloadSize()];
			in.readFully(data);
			received.put(Store.hex(entry.getDataHash()), Content.of(entry, data));
		}
		if (in.read() != 0)
			throw new IOException("No end of backup data");

		int status;
		synchronized (account) {
			account.contents.putAll(received);
			if (account.storedBytes() > Math.max(store.limit, store.hardLimit) * MIB) {
				account.contents.keySet().removeAll(received.keySet());
				status = 24;
			} else {
				account.commit(backup);
				status = missing.isEmpty() ? 0 : 6;
			}
		}
		log.info("Backup of " + wire.user + ": " + received.size() + " payloads received, " + missing.size()
				+ " missing, status " + status + (status == 24 ? "" : ", date " + backup.date) + (full ? "" : ", index patched"));
		out.writeByte(status);
		out.writeLong(account.storedBytes());
		out.writeLong(0);
		if (status == 6)
			writeHashList(out, missing);
		out.flush();
		if (status != 24 && in.read() == 30)
			wire.reply(0);
	}

	/**
	 * The index (as a data pack) that a binary patch (a data pack) makes of the account's last index, or null when there
	 * is none or the result has not the size and MD5 sent.
	 */
	private static byte[] patchedIndex(Account account, byte[] patch, long size, byte[] md5) {
		Backup last = account.last();
		if (last == null)
			return null;
		try {
			ByteArrayOutputStream index = new ByteArrayOutputStream();
			new BinaryPatchApplier(new ProgressImpl()).applyPatch(new DataPackInputStream(new ByteArrayInputStream(patch)),
					new DataPackInputStream(new ByteArrayInputStream(last.index)), index);
			if (index.size() == size && Arrays.equals(MessageDigest.getInstance("MD5").digest(index.toByteArray()), md5))
				return uncompressedPack(index.toByteArray());
			log.warn("Patched index of " + index.size() + " bytes, " + size + " expected, or not the MD5 sent: refused");
		} catch (IOException | NoSuchAlgorithmException e) {
			log.warn("Patched index refused", e);
		}
		return null;
	}

	/** A hash list (HashFile version 2: name hash, resume position, date, size) in a data pack. */
	private static void writeHashList(DataOutputStream out, List<IndexRowEntryI> entries) throws IOException {
		DataOutputStream list = new DataOutputStream(
				new DataPackMagicPrefixingOutputStream(out, DataPackFormatType.NOT_COMPRESSED));
		list.writeInt(HASH_FILE_MAGIC);
		list.writeByte(2);
		for (IndexRowEntryI entry : entries) {
			list.write(entry.getNameHash());
			list.writeLong(0);
			list.writeLong(entry.getDate() / 1000);
			list.writeLong(entry.getCompressedPayloadSize());
		}
		list.write(new byte[16]);
		list.writeLong(-1);
		list.writeLong(0);
		list.writeLong(0);
		list.flush();
	}

	/** Pre-send: index entries each followed by its payload, until the end entry. */
	private void presend(Wire wire, Account account) throws IOException {
		wire.reply(0);
		for (IndexRowEntryI entry = IndexFile.readEntryFromStream(IndexFile.VERSION, wire.in);
				entry.getType() != Store.EOF; entry = IndexFile.readEntryFromStream(IndexFile.VERSION, wire.in)) {
			byte[] data = new byte[(int) entry.getCompressedPayloadSize()];
			wire.in.readFully(data);
			if (Store.hasPayload(entry)) {
				synchronized (account) {
					account.contents.put(Store.hex(entry.getDataHash()), Content.of(entry, data));
				}
			}
		}
		wire.reply(0);
	}

	/** Streaming: payloads in frames, each ended by its data hash; patches name the hash of their base. */
	private void streaming(Wire wire, Account account) throws IOException {
		DataInputStream in = wire.in;
		wire.reply(0);
		for (int kind = in.read(); kind != 3; kind = in.read()) {
			if (kind < 0)
				throw new EOFException("Streaming backup ended without its end mark");
			String base = null;
			if (kind == 1) {
				base = Store.hex(readHash(in));
				in.readLong(); // base size
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int tag;
			while ((tag = in.read()) == 1) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				data.write(frame);
			}
			if (tag == 2) {
				String hash = Store.hex(readHash(in));
				in.readLong(); // size
				in.readInt(); // crc
				synchronized (account) {
					account.contents.put(hash, new Content(data.toByteArray(), base, base == null ? 0 : 1));
				}
			} else if (tag != 3) { // 3: the agent dropped the entry
				throw new IOException("Unknown streaming tag " + tag);
			}
		}
		wire.reply(0);
	}

	private static byte[] readHash(DataInputStream in) throws IOException {
		int type = in.read();
		byte[] hash = new byte[type == 1 ? 16 : type == 2 ? 32 : 0]; // 1 MD5, 2 SHA-256, 0 none
		in.readFully(hash);
		return hash;
	}

	private void restore(Wire wire, Account account) throws IOException {
		DataInputStream in = wire.in;
		int command = in.read();
		switch (command) {
		case 2:
			dates(wire, account, null);
			break;
		case 9:
			dates(wire, account, new UUID(in.readLong(), in.readLong()));
			break;
		case 3:
			Backup backup = account.backup(in.readLong());
			if (backup == null) {
				wire.reply(27);
				return;
			}
			wire.out.writeByte(0);
			wire.out.writeLong(backup.index.length);
			wire.out.write(backup.index);
			wire.out.flush();
			break;
		case 4:
			files(wire, account);
			break;
		default:
			throw new IOException("Unknown restore command " + command);
		}
	}

	/** The backup dates (seconds), oldest first (the agent fills its array from the end: newest first), of all backups or of those of a backup set. */
	private static void dates(Wire wire, Account account, UUID set) throws IOException {
		List<Long> dates = new ArrayList<>();
		synchronized (account) {
			for (Backup backup : account.backups)
				if (set == null || backup.hasSet(set))
					dates.add(backup.date);
		}
		if (dates.isEmpty()) {
			wire.reply(17);
			return;
		}
		DataOutputStream out = wire.out;
		out.writeByte(0);
		out.writeInt(dates.size());
		for (long date : dates)
			out.writeLong(date);
		out.writeInt(0); // nothing offline
		if (set != null)
			out.writeInt(0);
		out.flush();
	}

	/** File data by data hash (HashFile version 3 request), each as a full data pack. */
	private static void files(Wire wire, Account account) throws IOException {
		DataInputStream request = new DataInputStream(new DataPackInputStream(wire.in));
		if (request.readInt() != HASH_FILE_MAGIC || request.read() != 3)
			throw new IOException("Not a version 3 hash file");
		request.skipNBytes(8 + 8 + 1 + 4); // dates, algorithm, compression
		List<byte[]> payloads = new ArrayList<>();
		List<Long> positions = new ArrayList<>();
		long total = 0;
		for (int n = request.readInt(); n > 0; n--) {
			String hash = Store.hex(readHash(request));
			request.skipNBytes(8 + 2); // size, check method
			positions.add(request.read() != 0 ? request.readLong() : 0L);
			Content content;
			synchronized (account) {
				content = account.contents.get(hash);
			}
			if (content == null) {
				log.warn("Restore of " + hash + ": no such content");
				wire.reply(1);
				return;
			}
			byte[] data = content.base == null ? content.data : uncompressedPack(Store.fileData(account, hash));
			payloads.add(data);
			total += data.length;
		}
		DataOutputStream out = wire.out;
		out.writeByte(0);
		out.writeLong(total);
		out.writeInt(0); // meta data
		for (int i = 0; i < payloads.size(); i++) {
			byte[] data = payloads.get(i);
			int position = positions.get(i).intValue();
			out.writeShort(0);
			out.writeByte('f');
			out.writeLong(data.length);
			out.write(data, position, data.length - position);
		}
		out.writeByte(0);
		out.flush();
	}

	private static byte[] uncompressedPack(byte[] data) throws IOException {
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		try (DataPackMagicPrefixingOutputStream out = new DataPackMagicPrefixingOutputStream(pack,
				DataPackFormatType.NOT_COMPRESSED)) {
			out.write(data);
		}
		return pack.toByteArray();
	}

	/**
	 * A search ("search=<wildcard>";limit=N;startdate=...;enddate=..., dates in UTC): per backup in the range its date
	 * (ms) and an index file of the entries whose name matches.
	 */
	private static void search(Wire wire, Account account) throws IOException {
		Map<String, String> terms = new HashMap<>();
		for (String term : wire.readText(Wire.PLATFORM).split(";")) {
			int equals = term.indexOf('=');
			if (equals > 0)
				terms.put(term.substring(0, equals).replace("\"", ""), term.substring(equals + 1).replace("\"", ""));
		}
		Pattern pattern = wildcard(terms.getOrDefault("search", "*"));
		int limit = Integer.parseInt(terms.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
		long start, end;
		try {
			start = date(terms.get("startdate"), 0);
			end = date(terms.get("enddate"), Long.MAX_VALUE);
		} catch (ParseException e) {
			throw new IOException("Bad search dates", e);
		}
		List<Backup> backups = new ArrayList<>();
		synchronized (account) {
			for (Backup backup : account.backups)
				if (backup.date * 1000 >= start && backup.date * 1000 <= end)
					backups.add(backup);
			if (backups.isEmpty()) {
				wire.reply(account.backups.isEmpty() ? 17 : 27);
				return;
			}
		}
		ByteArrayOutputStream results = new ByteArrayOutputStream();
		DataOutputStream map = new DataOutputStream(results);
		int found = 0;
		for (Backup backup : backups) {
			List<IndexRowEntryI> matches = new ArrayList<>();
			for (IndexRowEntryI entry : backup.entries) {
				String name = entry.getName() == null ? "" : entry.getName().replace('\\', '/');
				if (matches.size() < limit && pattern.matcher(name.substring(name.lastIndexOf('/') + 1)).matches())
					matches.add(entry);
			}
			if (matches.isEmpty())
				continue;
			found++;
			limit -= matches.size();
			map.writeLong(backup.date * 1000);
			IndexFile.writeHeader(map, backup.sets.length > 0 ? backup.sets[0] : null, backup.sets);
			for (IndexRowEntryI entry : matches)
				IndexFile.writeEntryToStream(entry, map);
			IndexFile.writeTerminator(map);
		}
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		new DataOutputStream(pack).writeInt(found);
		results.writeTo(pack);
		wire.out.writeByte(0);
		wire.out.write(uncompressedPack(pack.toByteArray()));
		wire.out.flush();
	}

	private static Pattern wildcard(String wildcard) {
		return Pattern.compile(("\\Q" + wildcard + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"),
				Pattern.CASE_INSENSITIVE);
	}

	private static long date(String text, long absent) throws ParseException {
		if (text == null)
			return absent;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(text).getTime();
	}

	/**
	 * Push restore of a backup (its date in seconds): the entries chosen by the properties dirs (folders), incFiles and
	 * excFiles (wildcards of names), each followed by its file data, then the end entry; the agent answers with its
	 * summary. Data goes as the stored full data pack ('f'), else as a data pack ('p') or, with "compression" false or
	 * for entries without payload size, raw, in frames.
	 */
	private static void pushRestore(Wire wire, Account account) throws IOException {
		Backup backup = account.backup(wire.in.readLong());
		if (backup == null) {
			wire.reply(27);
			return;
		}
		List<String> dirs = list(wire, "dirs"), incFiles = list(wire, "incFiles"), excFiles = list(wire, "excFiles");
		List<IndexRowEntryI> chosen = new ArrayList<>();
		long total = 0;
		for (IndexRowEntryI entry : backup.entries) {
			String name = entry.getName().replace('\\', '/');
			boolean in = dirs.isEmpty();
			for (String dir : dirs)
				in |= name.equals(dir.replace('\\', '/')) || name.startsWith(dir.replace('\\', '/').replaceFirst("/*$", "/"));
			if (entry.getType() != 4 && in && (incFiles.isEmpty() || matches(incFiles, name)) && !matches(excFiles, name)) {
				chosen.add(entry);
				total += entry.getAssetSize();
			}
		}
		boolean compression = !"false".equals(wire.properties.getProperty("compression"));
		log.info("Push restore of " + wire.user + ": " + chosen.size() + " files of " + backup.date + ", dirs " + dirs
				+ ", incFiles " + incFiles + ", excFiles " + excFiles + (compression ? "" : ", uncompressed"));
		DataOutputStream out = wire.out;
		out.writeByte(0);
		out.writeLong(total);
		out.writeInt(chosen.size());
		for (IndexRowEntryI entry : chosen) {
			IndexFile.writeEntryToStream(entry, out);
			if (entry.getType() == 5 && SymLink.isSymLink(entry.getMeta()))
				continue;
			String hash = entry.getDataHash() == null ? null : Store.hex(entry.getDataHash());
			Content content;
			synchronized (account) {
				content = hash == null ? null : account.contents.get(hash);
			}
			if (entry.getUncompressedPayloadSize() > 0 && compression && content != null && content.base == null
					&& content.data.length == entry.getCompressedPayloadSize()) {
				out.writeByte('f');
				out.write(content.data);
				continue;
			}
			byte[] data = content == null ? new byte[0] : Store.fileData(account, hash);
			if (entry.getUncompressedPayloadSize() > 0) {
				out.writeByte('p');
				if (entry.getAssetSize() > 0)
					out.writeByte(0);
				if (compression)
					data = uncompressedPack(data);
			}
			for (int offset = 0; offset < data.length; offset += 65536) {
				out.writeInt(Math.min(65536, data.length - offset));
				out.write(data, offset, Math.min(65536, data.length - offset));
			}
			out.writeInt(0);
		}
		IndexFile.writeTerminator(out);
		out.flush();
		log.info("Push restore of " + wire.user + " ended: " + wire.readText(Wire.PLATFORM));
	}

	/** The items of a property of quoted, backslash-escaped items ("a","b"). */
	private static List<String> list(Wire wire, String property) {
		List<String> items = new ArrayList<>();
		for (Matcher m = QUOTED.matcher(wire.properties.getProperty(property, "")); m.find();)
			items.add(m.group(1).replaceAll("\\\\(.)", "$1"));
		return items;
	}

	/** Whether a wildcard matches the path or its last part. */
	private static boolean matches(List<String> wildcards, String path) {
		for (String wildcard : wildcards)
			if (wildcard(wildcard).matcher(path).matches()
					|| wildcard(wildcard).matcher(path.substring(path.lastIndexOf('/') + 1)).matches())
				return true;
		return false;
	}

	/** The line speed test: frames of test data until an empty one. */
	private static void speedTest(Wire wire) throws IOException {
		for (int length = wire.in.readInt(); length > 0; length = wire.in.readInt())
			wire.in.skipNBytes(length);
		wire.reply(0);
	}
}
