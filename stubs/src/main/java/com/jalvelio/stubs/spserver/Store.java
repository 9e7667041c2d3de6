/* STAND-IN for the storage platform (account and storage servers), which cannot be had here: see SpServer. */
package com.jalvelio.stubs.spserver;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.datapackformat.DataPackInputStreamDecoratorProvider;
import com.jalvelio.agentframework.datapackformat.chunking.ChunkFormatType;
import com.jalvelio.agentframework.datapackformat.chunking.ChunkTransform;
import com.jalvelio.agentframework.datapackformat.chunking.ChunkingInputStreamTransformProvider;
import com.jalvelio.agentframework.index.IndexFile;
import com.jalvelio.agentframework.index.IndexFileFactoryI;
import com.jalvelio.agentframework.index.shared.IndexRowEntryI;
import com.jalvelio.agentservice.backup.patching.bin.BinaryPatchApplier;
import com.jalvelio.util.convert.HexConvert;
import com.jalvelio.util.datablocks.ArrayBackedDataBlock;
import com.jalvelio.util.datablocks.DataBlock;
import com.jalvelio.util.stream.ProgressImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * What the platform keeps, in memory: the groups and limits it was started with, and the accounts with their backups
 * (date and index as uploaded) and the content store of uploaded payloads by data hash.
 */
final class Store {

	static final byte FULL = 0, PATCH = 1, EOF = 3;
	private static final byte BINARY_PATCH = 2;

	final int limit;
	final float hardLimit;
	private final Map<String, String> groups;
	private final Map<String, Account> accounts = new HashMap<>();

	/** @param groups group name to group create key; limits in MiB */
	Store(Map<String, String> groups, int limit, float hardLimit) {
		this.groups = groups;
		this.limit = limit;
		this.hardLimit = hardLimit;
	}

	static final class Account {
		final String guid = UUID.randomUUID().toString();
		volatile String password;
		volatile String key;
		volatile boolean disabled;
		final List<Backup> backups = new ArrayList<>();
		/** Payloads by data hash (hex). */
		final Map<String, Content> contents = new HashMap<>();

		Account(String password, String key) {
			this.password = password;
			this.key = key;
		}

		synchronized long storedBytes() {
			long sum = 0;
			for (Content content : contents.values())
				sum += content.data.length;
			return sum;
		}

		synchronized Backup backup(long date) {
			for (Backup backup : backups)
				if (backup.date == date)
					return backup;
			return null;
		}

		/** The last backup committed, or null. */
		synchronized Backup last() {
			return backups.isEmpty() ? null : backups.get(backups.size() - 1);
		}

		/** Adds the backup under the next free date (seconds). */
		synchronized void commit(Backup backup) {
			Backup last = last();
			backup.date = Math.max(System.currentTimeMillis() / 1000, last == null ? 1 : last.date + 1);
			backups.add(backup);
		}
	}

	/** One backup: its index file as uploaded (a data pack) and what the index holds. */
	static final class Backup {
		long date;
		final byte[] index;
		final BackupSetId[] sets;
		final List<IndexRowEntryI> entries = new ArrayList<>();

		Backup(byte[] index) throws IOException {
			this.index = index;
			DataInputStream in = new DataInputStream(new DataPackInputStream(new ByteArrayInputStream(index)));
			if (in.readInt() != IndexFile.MAGIC)
				throw new IOException("Not an index file");
			IndexFileFactoryI factory = IndexFile.getIndexFileFactory(in.read());
			if (factory == null)
				throw new IOException("Unknown index file version");
			sets = factory.readBackupSets(in);
			for (IndexRowEntryI e = factory.readEntry(in); e != null && e.getType() != EOF; e = factory.readEntry(in))
				entries.add(e);
		}

		boolean hasSet(UUID set) {
			for (BackupSetId id : sets)
				if (id.getGUID().equals(set))
					return true;
			return set.getMostSignificantBits() == 0 && set.getLeastSignificantBits() == 0;
		}
	}

	/** An uploaded payload: a data pack of the file, or of a patch against the content of base. */
	static final class Content {
		final byte[] data;
		final String base;
		final int patchType;

		Content(byte[] data, String base, int patchType) {
			this.data = data;
			this.base = base;
			this.patchType = patchType;
		}

		/** The content of the payload of an index entry. */
		static Content of(IndexRowEntryI entry, byte[] data) {
			boolean patch = entry.getType() == PATCH;
			return new Content(data, patch ? hex(entry.getOldHash()) : null, patch ? entry.getPatchType() : 0);
		}
	}

	static boolean hasPayload(IndexRowEntryI entry) {
		return entry.getType() != EOF && entry.getDataHash() != null && entry.getCompressedPayloadSize() > 0;
	}

	static String hex(byte[] hash) {
		return HexConvert.binToHex(hash);
	}

	synchronized Account find(String group, String user) {
		return accounts.get(group.toLowerCase() + '\\' + user.toLowerCase());
	}

	/** @return the platform's result code of an account creation (0 created, 9 no group, 10 wrong key, 1 exists) */
	synchronized int create(String group, String groupKey, String user, String password, String key) {
		String realKey = groups.get(group);
		if (realKey == null)
			return 9;
		if (!realKey.equals(groupKey))
			return 10;
		if (find(group, user) != null)
			return 1;
		accounts.put(group.toLowerCase() + '\\' + user.toLowerCase(), new Account(password, key));
		return 0;
	}

	/** The file data of a stored content, patches applied to their bases. */
	static byte[] fileData(Account account, String hash) throws IOException {
		Content content;
		synchronized (account) {
			content = account.contents.get(hash);
		}
		if (content == null)
			throw new IOException("No content " + hash);
		InputStream data = new ByteArrayInputStream(content.data);
		if (content.base == null)
			return IOUtils.toByteArray(new DataPackInputStream(data));
		byte[] base = fileData(account, content.base);
		if (content.patchType == BINARY_PATCH) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new BinaryPatchApplier(new ProgressImpl()).applyPatch(new DataPackInputStream(data),
					new ByteArrayInputStream(base), out);
			return out.toByteArray();
		}
		return IOUtils.toByteArray(new DataPackInputStreamDecoratorProvider(new ParentData(base)).decorate(data));
	}

	/** Decodes the chunks of a delta block patch: parent data references give ranges of the base. */
	private static final class ParentData extends ChunkingInputStreamTransformProvider {
		private final byte[] base;

		ParentData(byte[] base) {
			this.base = base;
		}

		@Override
		public ChunkTransform getTransform(int magic) {
			if (ChunkFormatType.valueOf(magic) != ChunkFormatType.PARENT_DATA)
				return super.getTransform(magic);
			return new ChunkTransform() {
				@Override
				public Iterator<DataBlock> transform(DataBlock input, Integer resultSize) {
					byte[] offset = new byte[8];
					input.copyTo(0, offset, 0, 8);
					DataBlock range = ArrayBackedDataBlock.wrap(base, (int) ByteBuffer.wrap(offset).getLong(), resultSize);
					return Collections.singletonList(range).iterator();
				}
			};
		}
	}
}
